/*
 * Draws one month as a 7-column, 6-row grid starting on Sunday, and lets a tap pick a day. The
 * shown month is the selected year and month. setSelectYearMonth is the one path that changes
 * them: it clamps the day, refreshes the optional date and weekday TextViews and redraws. onDraw
 * stores the cell sizes that doClickAction uses to turn a tap point back into a day. Months count
 * from 0 as in Calendar.
 */
package cn.garredex.driver.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

/**
 * 月历：画出所选月份，标出今天、选中日和有安排的日子，点击选择日期
 */
public class MonthDateView extends View {

	private static final int NUM_COLUMNS = 7;
	private static final int NUM_ROWS = 6;
	private static final String[] WEEKS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	private static final int COLOR_TEXT = Color.rgb(0x33, 0x33, 0x33);
	private static final int COLOR_TODAY = Color.rgb(0xE6, 0x4A, 0x19);
	private static final int COLOR_SELECTED = Color.rgb(0x1E, 0x88, 0xE5);
	private static final int COLOR_THING = Color.rgb(0xFF, 0x98, 0x00);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Largest finger travel, in pixels, for which a press and release still count as a tap.
	 */
	private final int mTouchSlop;
	/**
	 * Today's date, read once when the view is built.
	 */
	private int mCurrYear, mCurrMonth, mCurrDay;
	private int mSelYear, mSelMonth, mSelDay;
	private float mColumnSize, mRowSize;
	private float mDownX, mDownY;
	/**
	 * Day numbers of the shown month that get a marker dot; null means none.
	 */
	private List<Integer> daysHasThingList;
	private TextView tv_date, tv_week;
	private DateClick dateClick;

	public interface DateClick {
		void onClickOnDate();
	}

	public MonthDateView(Context context) {
		this(context, null);
	}

	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPaint.setTextAlign(Paint.Align.CENTER);
		Calendar calendar = Calendar.getInstance();
		mCurrYear = calendar.get(Calendar.YEAR);
		mCurrMonth = calendar.get(Calendar.MONTH);
		mCurrDay = calendar.get(Calendar.DAY_OF_MONTH);
		setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
	}

	private static Calendar getCalendar(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}

	/** 所选月份 1 号前的空格数（周日为一周第一天） */
	private int getFirstDayOffset() {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a month starting on Wednesday
		// gets 3 blank leading cells.
		return getCalendar(mSelYear, mSelMonth, 1).get(Calendar.DAY_OF_WEEK) - 1;
	}

	private int getMonthDays() {
		return getCalendar(mSelYear, mSelMonth, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height follows width at 6/7 so cells are square when the height spec allows it: 350 wide
		// gives 300 high.
		setMeasuredDimension(width, resolveSize(width * NUM_ROWS / NUM_COLUMNS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mColumnSize = getWidth() / (float) NUM_COLUMNS;
		mRowSize = getHeight() / (float) NUM_ROWS;
		// The circle radius is 40% of the smaller cell side, and the text size is 90% of the
		// radius.
		float radius = Math.min(mColumnSize, mRowSize) * 0.4f;
		mPaint.setTextSize(radius * 0.9f);
		int offset = getFirstDayOffset();
		int monthDays = getMonthDays();
		boolean currentMonth = mSelYear == mCurrYear && mSelMonth == mCurrMonth;
		for (int day = 1; day <= monthDays; day++) {
			// Grid cell of the day: with offset 3, day 5 is index 7, that is row 1, column 0, and
			// x and y are that cell's centre.
			int index = day - 1 + offset;
			float x = (index % NUM_COLUMNS + 0.5f) * mColumnSize;
			float y = (index / NUM_COLUMNS + 0.5f) * mRowSize;
			int textColor = currentMonth && day == mCurrDay ? COLOR_TODAY : COLOR_TEXT;
			// The selected day wins over today and gets a filled circle with white text; today
			// alone gets an outlined circle and coloured text.
			if (day == mSelDay) {
				mPaint.setColor(COLOR_SELECTED);
				canvas.drawCircle(x, y, radius, mPaint);
				textColor = Color.WHITE;
			} else if (currentMonth && day == mCurrDay) {
				mPaint.setColor(COLOR_TODAY);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(x, y, radius, mPaint);
				// The paint is shared with the following circles, so its style goes back to FILL.
				mPaint.setStyle(Paint.Style.FILL);
			}
			mPaint.setColor(textColor);
			// Shifting by half of ascent plus descent centres the digits vertically on y.
			canvas.drawText(String.valueOf(day), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
			if (daysHasThingList != null && daysHasThingList.contains(day)) {
				mPaint.setColor(COLOR_THING);
				canvas.drawCircle(x, y + radius * 0.75f, radius * 0.12f, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Only a release within the touch slop of the press counts as a tap, so drags select
			// nothing.
			if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
				performClick();
				doClickAction(event.getX(), event.getY());
			}
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming after ACTION_DOWN.
		return true;
	}

	private void doClickAction(float x, float y) {
		// Cell sizes are zero until the first onDraw, so earlier taps are ignored.
		if (mColumnSize <= 0 || mRowSize <= 0) {
			return;
		}
		// Clamped because a tap on the right edge gives x / mColumnSize equal to 7.
		int column = Math.min((int) (x / mColumnSize), NUM_COLUMNS - 1);
		int row = (int) (y / mRowSize);
		// Reverses the drawing index: row 1, column 0 with offset 3 gives day 5. Cells before day
		// 1 or after the last day select nothing.
		int day = row * NUM_COLUMNS + column - getFirstDayOffset() + 1;
		if (day >= 1 && day <= getMonthDays()) {
			setSelectYearMonth(mSelYear, mSelMonth, day);
			if (dateClick != null) {
				dateClick.onClickOnDate();
			}
		}
	}

	private void setSelectYearMonth(int year, int month, int day) {
		mSelYear = year;
		mSelMonth = month;
		// getMonthDays reads the fields just set, so year and month must be assigned first. The
		// day is then clamped, so moving from 31 January to February selects 28 or 29.
		mSelDay = Math.min(day, getMonthDays());
		setInfo();
		invalidate();
	}

	private void moveMonth(int amount) {
		// Counting from the 1st keeps add from spilling into a further month; add also rolls the
		// year, so December plus one is January of the next year.
		Calendar calendar = getCalendar(mSelYear, mSelMonth, 1);
		calendar.add(Calendar.MONTH, amount);
		setSelectYearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), mSelDay);
	}

	/** 把所选日期和星期写到外部的 TextView */
	private void setInfo() {
		if (tv_date != null) {
			// mSelMonth is 0-based, hence the +1 for display.
			tv_date.setText(mSelYear + "年" + (mSelMonth + 1) + "月" + mSelDay + "日");
		}
		if (tv_week != null) {
			// DAY_OF_WEEK minus one indexes WEEKS, which starts at Sunday.
			tv_week.setText(WEEKS[getCalendar(mSelYear, mSelMonth, mSelDay).get(Calendar.DAY_OF_WEEK) - 1]);
		}
	}

	public void onLeftClick() {
		moveMonth(-1);
	}

	public void onRightClick() {
		moveMonth(1);
	}

	public void setTodayToView() {
		setSelectYearMonth(mCurrYear, mCurrMonth, mCurrDay);
	}

	public void setTextView(TextView tv_date, TextView tv_week) {
		this.tv_date = tv_date;
		this.tv_week = tv_week;
		setInfo();
	}

	public void setDaysHasThingList(List<Integer> daysHasThingList) {
		this.daysHasThingList = daysHasThingList;
		// Redraws now; later edits to the same list show only on the next redraw.
		invalidate();
	}

	public void setDateClick(DateClick dateClick) {
		this.dateClick = dateClick;
	}

	public int getmSelYear() {
		return mSelYear;
	}

	/** @return 0 起的月份，可直接用于 Calendar.set */
	public int getmSelMonth() {
		return mSelMonth;
	}

	public int getmSelDay() {
		return mSelDay;
	}
}
