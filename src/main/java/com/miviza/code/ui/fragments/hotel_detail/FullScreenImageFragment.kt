/*
 * Shows a full-screen, horizontally paged gallery of either hotel layout images or hotel room
 * images. The img_adapter_type argument chooses which, and the gallery starts at the
 * is_map_img_pos index. onViewCreated reads the arguments into the list that matches the type and
 * attaches a PagerSnapHelper so each swipe settles on one image. setAdapter then builds the layout
 * manager and FullScreenMapImageAdapter, decides which arrow buttons to hide and scrolls to the
 * start position. The arrow buttons step one item at a time by asking the shared mLayoutManager
 * for the currently visible positions, and the back button hands off to the activity.
 */
package com.miviza.code.ui.fragments.hotel_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.miviza.code.R
import com.miviza.code.adapter.FullScreenMapImageAdapter
import com.miviza.code.data.modal.hotel_detail.HotelLayout
import com.miviza.code.data.modal.search_hotel.HotelImagesItem
import com.miviza.code.ui.fragments.BaseFragment

import java.util.ArrayList

class FullScreenImageFragment : BaseFragment(), View.OnClickListener {

    /**
     * Only the list matching mAdapterType is filled from arguments; the other stays null, and the
     * adapter receives both.
     */
    private var mHotelLayoutList: ArrayList<HotelLayout>? = null
    private var mHotelImagesList: ArrayList<HotelImagesItem>? = null
    /**
     * Start index into the active list; Bundle.getInt gives 0 when the key is absent, and a
     * missing bundle gives null.
     */
    private var mImagePos: Int? = 0
    /**
     * 1 selects the layout list and 2 the room image list; any other value leaves both lists null.
     */
    private var mAdapterType: Int? = 0
    private var mFullScreenMapImageAdapter: FullScreenMapImageAdapter? = null
    /**
     * Taken once in setAdapter only to decide arrow visibility; the click handlers query the
     * layout manager again instead of reading these.
     */
    var firstVisibleItemIndex: Int? = null
    var lastVisibleItemIndex: Int? = null

    /**
     * Shared by setAdapter and onClick, so the arrow handlers depend on setAdapter having already
     * run.
     */
    var mLayoutManager: LinearLayoutManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_map_img_full_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()

        val bundle = arguments

        // Empties lists left from an earlier view of this fragment instance before the matching
        // one is reassigned from arguments.
        mHotelLayoutList?.clear()
        mHotelImagesList?.clear()
        mImagePos = bundle?.getInt("is_map_img_pos")
        mAdapterType = bundle?.getInt("img_adapter_type")

        // 1: hotel layout (map) images, 2: hotel room images
        when (mAdapterType) {
            1 -> {
                mHotelLayoutList = bundle?.getParcelableArrayList("is_map_img_list")
            }
            2 -> {
                mHotelImagesList = bundle?.getParcelableArrayList("is_map_img_list")
            }
        }

        // Makes each fling stop on a single item, so the horizontal list behaves like a pager.
        PagerSnapHelper().attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerFullImage))
        setAdapter()

    }

    private fun setListeners() {
        requireView().findViewById<AppCompatImageView>(R.id.imgBack)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgForward)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgBackward)?.setOnClickListener(this)
    }

    private fun setAdapter() {

        // Horizontal and not reversed, so position 0 is the leftmost image.
        mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerFullImage)
            ?.setLayoutManager(mLayoutManager)
        mFullScreenMapImageAdapter =
            FullScreenMapImageAdapter(context, mAdapterType, mHotelLayoutList, mHotelImagesList)
        requireView().findViewById<RecyclerView>(R.id.recyclerFullImage)
            ?.setAdapter(mFullScreenMapImageAdapter)


        // The fallbacks apply only when mLayoutManager is null; otherwise the values are whatever
        // positions are laid out at this moment.
        firstVisibleItemIndex = mLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
        lastVisibleItemIndex = mLayoutManager?.findLastVisibleItemPosition() ?: 1


        /***
         * if Hotel Layout List size is one then hide imgForward and imgBackward imageViews
         */
        if ((mHotelLayoutList?.size ?: 0) == 1) {
            requireView().findViewById<ImageView>(R.id.imgBackward)
                ?.setVisibility(View.GONE)
            requireView().findViewById<ImageView>(R.id.imgForward)
                ?.setVisibility(View.GONE)
        }


        /***
         * Here we are checking the visible position of recyclerview:
         * if first visible item index exactly equal to 0 then hide imgBackward ImageView
         */
        if (firstVisibleItemIndex == 0) {
            requireView().findViewById<ImageView>(R.id.imgBackward)
                ?.setVisibility(View.GONE)
        } else {
            /***
             * Here we are checking the visible position of recyclerview:
             * if last visible item index exactly equal to hotel layout list size then hide imgForward ImageView
             */
            if (lastVisibleItemIndex == (mHotelLayoutList?.size ?: -1) && mAdapterType == 1) {
                requireView().findViewById<ImageView>(R.id.imgForward)
                    ?.setVisibility(View.GONE)
                /***
                 * Here we are checking the visible position of recyclerview:
                 * if last visible item index exactly equal to hotel images list size then hide imgForward ImageView
                 */
            } else if (lastVisibleItemIndex == (mHotelImagesList?.size ?: -1) && mAdapterType == 2) {
                requireView().findViewById<ImageView>(R.id.imgForward)
                    ?.setVisibility(View.GONE)
            }
        }

        // Runs after the arrow decisions, so those were made against the positions read above. For
        // example, is_map_img_pos 3 opens on the fourth image, and a null value opens on the
        // first.
        requireView().findViewById<RecyclerView>(R.id.recyclerFullImage)
            ?.scrollToPosition(mImagePos ?: 0)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            co.miviza.aubergeDeIles.R.id.imgBack -> {
                // Leaves the gallery through the activity's normal back handling.
                activity?.onBackPressed()
            }
            // Does nothing when the first fully visible position is 0, or -1 when no item is fully
            // visible.
            co.miviza.aubergeDeIles.R.id.imgBackward -> {

                /**
                 * Scroll back only when the first fully visible item is past position zero
                 */
                if ((mLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0) > 0) {
                    // Targets the item just before the first fully visible one, e.g. with position
                    // 3 fully visible it smooth-scrolls to 2.
                    requireView().findViewById<RecyclerView>(R.id.recyclerFullImage)
                        ?.smoothScrollToPosition(
                            mLayoutManager?.findFirstCompletelyVisibleItemPosition()?.minus(1) ?: 1
                        )
                }
            }
            co.miviza.aubergeDeIles.R.id.imgForward -> {
                // Targets the item after the last fully visible one, e.g. 4 moves to 5; when
                // nothing is fully visible the position is -1, so this targets 0.
                requireView().findViewById<RecyclerView>(R.id.recyclerFullImage)
                    ?.smoothScrollToPosition(
                        mLayoutManager?.findLastCompletelyVisibleItemPosition()?.plus(1) ?: 0
                    )
            }
        }
    }


}
