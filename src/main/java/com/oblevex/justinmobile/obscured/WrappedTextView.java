package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw its text justified.
 */
public class WrappedTextView extends TextView {
    int paragraphIndex = 0;

    private Paint textPaint = new Paint();
    private float spaceWidth = 0f;
    private float xOffset = 0f;
    private float yPosition = 0f;
    private float lineHeight = 0f;
    private float availableWidth = 0f;
    private float lineWidth;
    private boolean justified = false;
    private Paint.Align textAlignment = Paint.Align.LEFT;
    private Bitmap cachedBitmap = null;
    private boolean drawingCacheEnabled = false;
    private float wordSpacing;

    // loop variables defined as class variables
    private String[] paragraphs;
    private String currentLine;
    private Object[] lineMeasurement;
    private String currentSegment;
    private String[] words;
    int lineIndex;
    int wordCount;
    int lineLimit;

    public WrappedTextView(Context context) {
        super(context);
        // This goes through the override below, so each side ends up with 20 px of horizontal
        // padding.
        setPadding(10, 0, 10, 0);
    }

    public WrappedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(10, 0, 10, 0);
    }

    public WrappedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPadding(10, 0, 10, 0);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Every call adds 10 px to the left and right, including calls made by the constructors.
        super.setPadding(left + 10, top, right + 10, bottom);
    }

    @Override
    public void setDrawingCacheEnabled(boolean cacheEnabled) {
        // Only this view's own bitmap cache is toggled; the framework drawing cache is left
        // untouched.
        this.drawingCacheEnabled = cacheEnabled;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The cached bitmap holds the old text; the next draw builds a new one.
        cachedBitmap = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cachedBitmap = null;
    }

    public void setJustifiedText(String text, boolean justified) {
        this.justified = justified;
        // Text set through setText alone keeps whatever justified flag was last set here.
        super.setText(text);
    }

    public void setTextAlign(Paint.Align align) {
        this.textAlignment = align;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!justified) {
            super.onDraw(canvas);
            return;
        }

        Canvas cacheCanvas = null;
        if (drawingCacheEnabled) {
            if (cachedBitmap != null) {
                // Until the text or the size changes, every later draw just copies the bitmap.
                canvas.drawBitmap(cachedBitmap, 0, 0, textPaint);
                // Bitmap already exists
                return;
            }
            // The bitmap is sized to the view's dimensions at the time of the draw that builds it.
            cachedBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_4444);
            cacheCanvas = new Canvas(cachedBitmap);
        }

        textPaint.setColor(this.getCurrentTextColor());
        textPaint.setTypeface(this.getTypeface());
        textPaint.setTextSize(this.getTextSize());
        textPaint.setTextAlign(this.textAlignment);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // width available for text between the paddings
        this.availableWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();

        int maxLines = Integer.MAX_VALUE;
        // getMaxLines is only available from API 16. Older devices draw with no line limit.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            maxLines = getMaxLines();
        }

        // Split original text into paragraphs
        paragraphs = getText().toString().split("((?<=\n)|(?=\n))");

        // Line height and first baseline
        this.yPosition = this.lineHeight = this.getLineHeight() - 0.5f;

        // Calculate space width for later use with calculating white space for justification
        this.spaceWidth = textPaint.measureText(" ");

        // Counting from 1 makes lineIndex == maxLines identify the last allowed line.
        int lineIndex = 1;
        for (int paragraphIndex = 0;
                paragraphIndex < paragraphs.length && lineIndex <= maxLines;
                paragraphIndex++)
        {
            this.currentLine = paragraphs[paragraphIndex];
            xOffset = 0f; // reset xOffset
            // The lookaround split keeps each newline as its own element, so "a\n\nb" becomes "a",
            // "\n", "\n", "b". Each newline advances one line height.
            if (currentLine.length() == 0) {
                continue;
            } else if (currentLine.equals("\n")) {
                yPosition += this.lineHeight;
                continue;
            } else {
                // The stored paragraph is trimmed too, so the drawn segment is cut at its own length.
                currentLine = paragraphs[paragraphIndex] = currentLine.trim();
                if (currentLine.length() == 0)
                    continue;
            }

            // Get a segment of text that can fit on one line after set justify
            lineMeasurement = TextJustifier.fitLine(
                    currentLine,
                    this.textPaint,
                    this.spaceWidth,
                    this.availableWidth);

            // fitLine returns the fitting segment at index 0 and a Float width at index 1.
            currentSegment = (String) lineMeasurement[0];
            lineWidth = (Float) lineMeasurement[1];

            // Split the segment into words
            words = currentSegment.split(" ");

            wordSpacing = 0.0f;
            // Float.MIN_VALUE means no extra spacing. Otherwise lineWidth is shared among the gaps
            // between words: for example, 30 px and 4 words give 10 px per gap.
            if (lineWidth != Float.MIN_VALUE) {
                wordSpacing = lineWidth / (words.length - 1);
            }

            // text alignment right will write the word from left to right but render them backwards
            for (int wordCount = 0; wordCount < words.length; wordCount++) {
                String word = words[wordCount];

                // On the last allowed line, the final word is replaced by "..." when more text follows.
                if (lineIndex == maxLines && wordCount == words.length - 1
                        && (currentSegment.length() < currentLine.length() || paragraphIndex < paragraphs.length - 1)) {
                    if (drawingCacheEnabled) {
                        cacheCanvas.drawText("...", this.xOffset, this.yPosition, this.textPaint);
                    } else {
                        canvas.drawText("...", this.xOffset, this.yPosition, this.textPaint);
                    }
                } else {
                    if (wordCount == 0) {
                        if (this.textAlignment == Paint.Align.RIGHT) {
                            if (drawingCacheEnabled) {
                                cacheCanvas.drawText(
                                        word,
                                        this.getWidth() - this.getPaddingRight(),
                                        this.yPosition,
                                        this.textPaint);
                            } else {
                                canvas.drawText(
                                        word,
                                        this.getWidth() - this.getPaddingRight(),
                                        this.yPosition,
                                        this.textPaint);
                            }
                            // For right alignment, xOffset starts at the right edge and moves
                            // left. A RIGHT-aligned paint ends each word at xOffset.
                            this.xOffset += this.getWidth() - this.getPaddingRight();
                        } else {
                            if (drawingCacheEnabled) {
                                cacheCanvas.drawText(word, this.getPaddingLeft(), this.yPosition, this.textPaint);
                            } else {
                                canvas.drawText(word, this.getPaddingLeft(), this.yPosition, this.textPaint);
                            }
                            this.xOffset += this.getPaddingLeft();
                        }
                    } else {
                        if (drawingCacheEnabled) {
                            cacheCanvas.drawText(word, this.xOffset, this.yPosition, this.textPaint);
                        } else {
                            canvas.drawText(word, this.xOffset, this.yPosition, this.textPaint);
                        }
                    }
                }

                // increase offset
                if (this.textAlignment == Paint.Align.RIGHT) {
                    this.xOffset -= this.textPaint.measureText(word) + this.spaceWidth + wordSpacing;
                } else {
                    this.xOffset += this.textPaint.measureText(word) + this.spaceWidth + wordSpacing;
                }
            }

            // Calculate this.currentLine for next line
            lineIndex++;
            // The drawn segment is cut off the stored paragraph so that only the remainder is left
            // for the next line.
            if (this.paragraphs[paragraphIndex].length() > 0)
                this.paragraphs[paragraphIndex] = this.paragraphs[paragraphIndex].substring(this.currentSegment.length());

            // Reduce paragraphIndex so that this.currentLine is reprocessed
            if (this.paragraphs[paragraphIndex].length() > 0) {
                this.yPosition += this.paragraphs[paragraphIndex].length() > 0 ? this.lineHeight : 0f;
                // Stepping back lets the loop increment revisit the same paragraph with its
                // remainder, one line lower.
                paragraphIndex--;
            }
        }

        if (drawingCacheEnabled) {
            // With caching on, all words went to the bitmap, so it is copied onto the view here.
            canvas.drawBitmap(cachedBitmap, 0, 0, textPaint);
        }
    }
}
