/*
 * One entry read from a lock's event log, with order, index, type, time and text. Entries sort
 * newest-order first, and isLogType filters out two type ranges.
 */
package kr.co.fenvalix.doorlock.entity;

import java.util.Date;

public class DoorLockLog implements Comparable<DoorLockLog> {

	private int Order;
	private int Index;
	private int Type;
	private String Content;
	private Date EventTime;

	public DoorLockLog(int order, int index, int type, Date eventTime, String content) {
		this.Order = order;
		this.Index = index;
		this.Type = type;
		this.EventTime = eventTime;
		// Content is trimmed once here, so a null content throws; setContent stores its argument
		// untrimmed.
		this.Content = content.trim();
	}

	public int getOrder() {
		return Order;
	}

	public int getIndex() {
		return Index;
	}

	/**
	 * Types 32-39 and 80-87 inclusive return false, e.g. 35 or 84; all others, including
	 * negatives, return true.
	 */
	public boolean isLogType() {
		return !(Type >= 32 && Type <= 39) && !(Type >= 80 & Type <= 87);
	}

	public int getType() {
		return Type;
	}

	public void setType(int t) {
		Type = t;
	}

	public Date getEventTime() {
		return EventTime;
	}

	public void setEventTime(Date d) {
		EventTime = d;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String c) {
		Content = c;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("DoorLockLog {");
		s.append("Order = " + Order);
		s.append(", Index = " + Index);
		s.append(", Type = " + Type);
		s.append(", Message = " + Content);
		s.append(", EventTime = " + EventTime);
		s.append(" }");
		return s.toString();
	}

	@Override
	public int compareTo(DoorLockLog another) {

		if(another.Order < this.Order) {
			return -1;
		} else if(another.Order == this.Order) {
			return 0;
		} else {
			return 1;
		}

	}

}
