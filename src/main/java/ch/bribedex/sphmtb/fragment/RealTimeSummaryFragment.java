/*
 * Shows nine live workout metric tiles, lets the user rearrange them by dragging, and keeps their
 * value labels formatted from the latest statistics. onCreateView binds the tiles and labels, then
 * posts focusChanged so that slot geometry is computed from the first tile's measured width once
 * layout has run. onStart reads ScreenHeight from the arguments, which that geometry also needs.
 * Callers push data through either updateInterface overload; both clamp values into fields, and
 * updateAllFieldsValues formats those fields. onTouch drives drag and drop: canReplaceView picks a
 * target slot while the tile moves, and on release moveBox swaps entries in viewPositions and
 * repositions both tiles through phisicallyMoveBox and handleTextSize.
 */
package ch.bribedex.sphmtb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.activity.MainActivity;
import ch.bribedex.sphmtb.stats.TrainingStatistics;
import ch.bribedex.sphmtb.util.PrefUtils;
import ch.bribedex.sphmtb.util.StringUtils;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * Registers itself as the touch listener of all nine tiles, so one onTouch handles every drag.
 * Tiles are numbered throughout as 1 speed, 2 time, 3 distance, 4 heart rate, 5 power, 6 pace, 7
 * altitude, 8 uphill and 9 calories.
 */
public class RealTimeSummaryFragment extends SherlockFragment implements
		View.OnTouchListener {

	/**
	 * Value labels and their title labels; handleTextSize always resizes each pair together.
	 */
	private TextView lblSpeed, lblTime, lblDistance, lblHeartRate,
			lblPower, lblAltitudeUphill, lblAltitude, lblPace, lblCalories,
			lblSpeedTitle, lblTimeTitle, lblDistanceTitle, lblHeartRateTitle,
			lblPowerTitle, lblAltitudeUphillTitle, lblAltitudeTitle,
			lblPaceTitle, lblCaloriesTitle;
	/**
	 * Tile containers; slots are set by rewriting their RelativeLayout margins and size.
	 */
	private RelativeLayout laySpeed, layTime, layDistance, layHeart, layPower,
			layAltitude, layPace, layAltitudeUphill, layCalories;

	private Activity activity;
	private int sdk;
	/**
	 * Read on each view creation; when the preference is missing, units default to 0 and account
	 * level to -1.
	 */
	private int measureUnits;
	private int accountLevel;

	// Drag and drop variables
	private int xStart, yStart, viewIsMoving;
	/**
	 * wantToMoveAnother marks a second tile touched while a drag is active; isMovingSomething is
	 * true from the drag's ACTION_DOWN until its ACTION_UP.
	 */
	private Boolean wantToMoveAnother, isMovingSomething;
	/**
	 * Slot geometry in pixels, all filled by focusChanged; until it runs every value is zero.
	 */
	private int leftX;
	private int rightX;
	private int row1Top;
	private int row2Top;
	private int row3Top;
	private int row4Top;
	private int row5Top;
	private int bigBlockHeight;
	private int smallBlockHeight;
	private int bigBlockWidth;
	private int smallBlockWidth;
	/**
	 * Pixel tolerance used by the slot hit tests and by the right drag limit.
	 */
	private int BORDER = 20;
	/**
	 * Zero-based viewPositions index of the slot the dragged tile occupied at ACTION_DOWN.
	 */
	private int startingIndexDraggedView;
	/**
	 * Slot map: entry i holds the number of the tile now in slot i+1. It starts as the identity,
	 * so tile n sits in slot n, and moveBox keeps it a permutation by swapping entries.
	 */
	private Integer[] viewPositions = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Target slot 1 to 9 found by canReplaceView during a drag, or 0 when the tile should return
	 * to its start slot.
	 */
	private int canReplacingIndex = 0;

	private int screenHeight, screenRight;

	/**
	 * Latest clamped metric values, kept so updateAllFieldsValues can redraw them in onStart.
	 */
	private float speed, cadence, totalDistance, heartRate, power,
			calories;
	private int elevationDiff, elevationGain;

	/**
	 * Text sizes in dip for a tile in the big slot and for tiles in small slots.
	 */
	private int textSizeBig, textSizeSmall;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_real_time_summary,
				container, false);
		activity = this.getActivity();

		measureUnits = PrefUtils.getInt(activity,
				R.string.settings_profile_user_measure_units_key, 0);
		accountLevel = PrefUtils.getInt(activity,
				R.string.settings_profile_user_account_level_key, -1);
		sdk = android.os.Build.VERSION.SDK_INT;

		// ==== Bind TextViews ====
		lblSpeed = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblSpeed);
		lblTime = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTime);
		lblDistance = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblDistance);
		lblHeartRate = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblHeartRate);
		lblPower = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblPower);
		lblAltitudeUphill = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblAltitudeUphill);
		lblAltitude = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblAltitude);
		lblPace = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblPace);
		lblCalories = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblCalories);

		lblSpeedTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleSpeed);
		lblTimeTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleTime);
		lblDistanceTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleDistance);
		lblHeartRateTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleHeartRate);
		lblPowerTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitlePower);
		lblAltitudeUphillTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleAltitudeUphill);
		lblAltitudeTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleAltitude);
		lblPaceTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitlePace);
		lblCaloriesTitle = (TextView) layout
				.findViewById(R.id.frgRealTimeSummary_lblTitleCalories);

		// ==== Bind Layouts ====
		laySpeed = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_laySpeed);
		layTime = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layTime);
		layDistance = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layDistance);
		layHeart = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layHeart);
		layPower = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layPower);
		layPace = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layPace);
		layAltitude = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layAltitude);
		layAltitudeUphill = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layAltitudeUphill);
		layCalories = (RelativeLayout) layout
				.findViewById(R.id.frgRealTimeSummary_layCalories);

		// The pace tile is relabelled as cadence and shows the cadence field, which is 0 before
		// any update.
		lblPaceTitle.setText(getString(R.string.frgStaticSummary_strCadence));
		lblPace.setText(StringUtils.formatCadence(activity, cadence));

		// All tiles share this fragment as their touch listener; onTouch tells them apart by view
		// id.
		laySpeed.setOnTouchListener(this);
		layTime.setOnTouchListener(this);
		layDistance.setOnTouchListener(this);
		layHeart.setOnTouchListener(this);
		layPower.setOnTouchListener(this);
		layPace.setOnTouchListener(this);
		layAltitude.setOnTouchListener(this);
		layAltitudeUphill.setOnTouchListener(this);
		layCalories.setOnTouchListener(this);
		isMovingSomething = false;
		wantToMoveAnother = false;

		// Big slot text is 24 dip and small slot text is 18 dip; phisicallyMoveBox applies them.
		textSizeBig = 24;
		textSizeSmall = 18;

		// Posted so that focusChanged runs after the layout pass, when laySpeed has a real width
		// and left edge; read any earlier, these would be zero.
		layout.post(new Runnable() {
			@Override
			public void run() {
				focusChanged();
			}
		});

		setHasOptionsMenu(true);
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Requires an arguments bundle. A missing ScreenHeight key yields 0, which makes every
		// block height and row offset zero.
		screenHeight = this.getArguments().getInt("ScreenHeight");

		// Redraws the labels from the stored fields, so values survive a stop and restart of the
		// view.
		updateAllFieldsValues();
	}

	/**
	 * Derives slot geometry from laySpeed and screenHeight, then places every tile in the slot
	 * matching its own number. Example with laySpeed width 600, left 30 and screenHeight 1280:
	 * small width 600*9/20 = 270, big height 1280/32*6 = 240, small height 160, rightX 30*2+270 =
	 * 330 and row1Top 1280/33 = 38, so rows 2 to 5 start at 278, 476, 674 and 872.
	 */
	public void focusChanged() {

		bigBlockWidth = laySpeed.getWidth();

		smallBlockWidth = bigBlockWidth * 9 / 20;
		// The integer division runs first, so the height is truncated; for example 1000/32 = 31,
		// and 31*6 = 186.
		bigBlockHeight = screenHeight / 32 * 6;
		smallBlockHeight = screenHeight / 32 * 4;

		leftX = laySpeed.getLeft(); // Left Set X
		// Mirrors the left inset, so the right column starts one small width plus two insets from
		// the parent edge.
		rightX = leftX * 2 + smallBlockWidth; // Right Set X
		screenRight = laySpeed.getRight(); // Used as right limit during
											// drag&drop

		row1Top = screenHeight / 33;
		// Each row starts below the big block and the small rows above it, with one row1Top gap
		// added per row.
		row2Top = row1Top * 1 + bigBlockHeight; // Row 2 Top Y
		row3Top = row1Top * 2 + bigBlockHeight + smallBlockHeight; // Row 3 Top
																	// Y
		row4Top = row1Top * 3 + bigBlockHeight + smallBlockHeight * 2; // Row 4
																		// Top Y
		row5Top = row1Top * 4 + bigBlockHeight + smallBlockHeight * 3; // Row 5
																		// Top Y

		// params are "width" and "height"
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				bigBlockWidth, bigBlockHeight);
		// margins are the x and y position
		layoutParams.leftMargin = 0;
		// The speed tile spans the full measured width at the top with zero margins, which is slot
		// 1.
		layoutParams.topMargin = 0;
		laySpeed.setLayoutParams(layoutParams);
		laySpeed.invalidate();

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = leftX;
		layoutParams.topMargin = row2Top;
		layTime.setLayoutParams(layoutParams);
		layTime.invalidate();

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = rightX;
		layoutParams.topMargin = row2Top;
		layDistance.setLayoutParams(layoutParams);
		layDistance.invalidate();

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = leftX;
		layoutParams.topMargin = row3Top;
		layHeart.setLayoutParams(layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = rightX;
		layoutParams.topMargin = row3Top;
		layPower.setLayoutParams(layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = leftX;
		layoutParams.topMargin = row4Top;
		layPace.setLayoutParams(layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = rightX;
		layoutParams.topMargin = row4Top;
		layAltitude.setLayoutParams(layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = leftX;
		layoutParams.topMargin = row5Top;
		layAltitudeUphill.setLayoutParams(layoutParams);

		layoutParams = new RelativeLayout.LayoutParams(smallBlockWidth,
				smallBlockHeight);
		layoutParams.leftMargin = rightX;
		layoutParams.topMargin = row5Top;
		layCalories.setLayoutParams(layoutParams);
	}

	/**
	 * Formats every stored value except time; only updateInterface sets the time label, directly.
	 */
	private void updateAllFieldsValues() {
		lblHeartRate.setText(StringUtils.formatHeartrate(activity, heartRate,
				true));
		// Power is shown only for account level 2 or higher; the default of -1 falls back to the
		// unknown string.
		lblPower
				.setText(accountLevel >= 2 ? StringUtils
						.formatPower(activity, power, true) : getResources()
						.getString(R.string.value_unknown));
		lblSpeed.setText(StringUtils.formatSpeedDecimal(activity, speed,
				measureUnits, true));
		lblDistance.setText(StringUtils.formatDistance(activity, totalDistance,
				measureUnits));
		lblPace.setText(StringUtils.formatCadence(activity, cadence));
		lblAltitude.setText(StringUtils.formatAltitude(activity, elevationDiff,
				measureUnits));
		lblAltitudeUphill.setText(StringUtils.formatAltitude(activity,
				elevationGain, measureUnits));
		lblCalories.setText(StringUtils.formatCalories(activity, calories));
	}

	/**
	 * Loads statistics into the fields, clamping negatives to zero, then redraws. The call is
	 * ignored while lblTime is null, that is before onCreateView has bound the labels, and in that
	 * case nothing is stored either.
	 */
	public void updateInterface(TrainingStatistics valueFromDb,
			String cronoTime, long actualHeartrate, float actualCadenceAvg) { // Update
																				// layout
																				// UI
		if (lblTime != null) {
			lblTime.setText(cronoTime);
			speed = (float) valueFromDb.getAverageMovingSpeed();
			if (speed < 0)
				speed = 0.0f;
			// Cadence is rounded to a whole number; for example 84.6 becomes 85.0.
			cadence = Math.round(actualCadenceAvg);
			if (cadence < 0)
				cadence = 0.0f;
			// Distance is rounded, cast to int and stored back as a float, so fractions are
			// dropped.
			totalDistance = (int) Math.round(valueFromDb.getTotalDistance());
			if (totalDistance < 0)
				totalDistance = 0.0f;
			// A live heart rate of zero or more wins; a negative one, such as -1, falls back to
			// the database heart rate.
			heartRate = actualHeartrate < 0 ? valueFromDb.getHeartrate()
					: actualHeartrate;
			if (heartRate < 0)
				heartRate = 0.0f;
			power = (float) valueFromDb.getAverageMovingPower();
			if (power < 0)
				power = 0;
			// The altitude range is max minus min, rounded; for example 512.4 - 498.9 = 13.5
			// rounds to 14.
			elevationDiff = (int) Math.round(valueFromDb.getMaxAltitude()
					- valueFromDb.getMinAltitude());
			if (elevationDiff < 0)
				elevationDiff = 0;
			elevationGain = (int) Math.round(valueFromDb
					.getTotalElevationGain());
			if (elevationGain < 0)
				elevationGain = 0;
			calories = (int) Math.round(valueFromDb.getTotalCalories());
			if (calories < 0)
				calories = 0;

			updateAllFieldsValues();
		}
	}

	/**
	 * Variant for when no statistics exist: only time, cadence and heart rate come from the
	 * caller, and every other value is reset to zero.
	 */
	public void updateInterface(String cronoTime, long actualHeartrate,
			float actualCadenceAvg) { // Update layout UI without DB stats
		if (lblTime != null) {
			lblTime.setText(cronoTime);
			speed = 0;
			cadence = actualCadenceAvg < 0 ? 0 : actualCadenceAvg;
			totalDistance = 0;
			heartRate = actualHeartrate < 0 ? 0 : actualHeartrate;
			power = 0;
			elevationDiff = 0;
			elevationGain = 0;
			calories = 0;

			updateAllFieldsValues();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Runs because onCreateView calls setHasOptionsMenu(true).
		inflater.inflate(R.menu.empty, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by returning true. Only home acts: it finishes the
		// host activity, which must be a MainActivity for the cast to succeed.
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close the activity
			((MainActivity) getActivity()).finish();
			break;
		default:
			break;
		}
		return true;
	}

	// ========================= DRAG AND DROP INTERFACE =========================

	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates are used so the grab offset stays valid while the view itself
		// moves under the finger.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();
		Drawable drawable = null;
		// Maps the touched view id to its tile number; an unknown id leaves 0.
		int viewHolding = 0;
		switch (view.getId()) {
		case R.id.frgRealTimeSummary_laySpeed:
			viewHolding = 1;
			break;
		case R.id.frgRealTimeSummary_layTime:
			viewHolding = 2;
			break;
		case R.id.frgRealTimeSummary_layDistance:
			viewHolding = 3;
			break;
		case R.id.frgRealTimeSummary_layHeart:
			viewHolding = 4;
			break;
		case R.id.frgRealTimeSummary_layPower:
			viewHolding = 5;
			break;
		case R.id.frgRealTimeSummary_layPace:
			viewHolding = 6;
			break;
		case R.id.frgRealTimeSummary_layAltitude:
			viewHolding = 7;
			break;
		case R.id.frgRealTimeSummary_layAltitudeUphill:
			viewHolding = 8;
			break;
		case R.id.frgRealTimeSummary_layCalories:
			viewHolding = 9;
			break;
		}

		// Masking strips the pointer index bits. Pointer down and up actions match no case and
		// only reach the background update below.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: // When the move start
			if (isMovingSomething) { // If try to move another one, while
										// previous not ended
				wantToMoveAnother = true;
				break;
			}
			// Stores the finger's offset from the tile's margins, so that during ACTION_MOVE
			// leftMargin = X - xStart keeps the grab point under the finger. For example, a touch
			// at 150 on a tile at margin 30 gives xStart 120.
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
					.getLayoutParams();
			xStart = X - lParams.leftMargin;
			yStart = Y - lParams.topMargin;
			isMovingSomething = true;
			viewIsMoving = viewHolding;
			// No target slot until the view is actually moved
			canReplacingIndex = 0;
			// Finds the slot the tile sits in now, which earlier swaps may have changed; for
			// example, tile 1 in slot 3 gives index 2.
			startingIndexDraggedView = Arrays.asList(viewPositions).indexOf(
					viewHolding);
			drawable = getResources().getDrawable(
					R.drawable.custom_border_layout_blue);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (wantToMoveAnother && viewHolding != viewIsMoving) { // If released a view
										// touched with the other
										// finger/pointer during a drag,
										// only remove the
										// border
				wantToMoveAnother = false;
				// drawable stays null here, so the background update below clears this tile's
				// background.
				break;
			}
			// Snaps back or swaps using the slot last picked by canReplaceView during ACTION_MOVE.
			// A tap with no movement keeps canReplacingIndex at 0 and returns the tile to its
			// start slot.
			moveBox(view);
			drawable = getResources().getDrawable(
					R.drawable.custom_border_layout);
			isMovingSomething = false;
			break;
		case MotionEvent.ACTION_MOVE: // Moving

			// The new left margin plus one small width must stay BORDER pixels inside laySpeed's
			// right edge; for example, with right 630 and small width 270 the margin must stay
			// below 340. Only the right edge is bounded, and an event failing any test leaves
			// drawable null.
			if (isMovingSomething // Can't move another view,
										// while the first isn't in place yet
					&& viewIsMoving == viewHolding // Move the correct view
													// (the one that I selected
													// first)
					&& (X - xStart + smallBlockWidth < screenRight - BORDER) // Avoid
																				// box
																				// movement
																				// outside
																				// the
																				// right
																				// limit
																				// of
																				// the
																				// screen
			) {
				final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				layoutParams.leftMargin = X - xStart;
				layoutParams.topMargin = Y - yStart;

				// Brought to the front so the dragged tile draws over the tiles it crosses.
				view.bringToFront();
				view.setLayoutParams(layoutParams);

				// Re-evaluated on every move, so the orange border and the drop target reflect the
				// latest position.
				canReplaceView(X, Y);
				if (canReplacingIndex > 0) {
					drawable = getResources().getDrawable(
							R.drawable.custom_border_layout_orange);
				} else {
					drawable = getResources().getDrawable(
							R.drawable.custom_border_layout_blue);
				}
			}
			break;
		}

		// setBackground exists only from Jelly Bean on, so older versions use
		// setBackgroundDrawable; either way the call runs for every event, with whatever drawable
		// the branch chose.
		if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
		view.invalidate();

		// Always consumes the event, so the tile keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Hit-tests the dragged tile's new top-left margins (y - yStart and x - xStart) against slot
	 * positions. Slot 1 wins whenever the top is above bigBlockHeight - BORDER, whatever x is. The
	 * other rows need the top strictly within BORDER of the row top, and the left between column x
	 * - BORDER and column x + smallBlockWidth / 3. Example with row2Top 278, leftX 30, rightX 330
	 * and small width 270: a top of 259 to 297 matches row 2, where a left of 10 to 120 gives slot
	 * 2 and 310 to 420 gives slot 3.
	 */
	private void canReplaceView(int x, int y) {
		if (y - yStart < bigBlockHeight - BORDER) {
			canReplacingIndex = 1;
		} else if (y - yStart > row2Top - BORDER && y - yStart < row2Top + BORDER) {
			if (x - xStart >= (leftX - BORDER)
					&& x - xStart <= (leftX + smallBlockWidth / 3)) {
				canReplacingIndex = 2;
			} else if (x - xStart >= (rightX - BORDER)
					&& x - xStart <= (rightX + smallBlockWidth / 3)) {
				canReplacingIndex = 3;
			} else
				canReplacingIndex = 0;
		} else if (y - yStart > row3Top - BORDER && y - yStart < row3Top + BORDER) {
			if (x - xStart >= (leftX - BORDER)
					&& x - xStart <= (leftX + smallBlockWidth / 3)) {
				canReplacingIndex = 4;
			} else if (x - xStart >= (rightX - BORDER)
					&& x - xStart <= (rightX + smallBlockWidth / 3)) {
				canReplacingIndex = 5;
			} else
				canReplacingIndex = 0;
		} else if (y - yStart > row4Top - BORDER && y - yStart < row4Top + BORDER) {
			if (x - xStart >= (leftX - BORDER)
					&& x - xStart <= (leftX + smallBlockWidth / 3)) {
				canReplacingIndex = 6;
			} else if (x - xStart >= (rightX - BORDER)
					&& x - xStart <= (rightX + smallBlockWidth / 3)) {
				canReplacingIndex = 7;
			} else
				canReplacingIndex = 0;
		} else if (y - yStart > row5Top - BORDER && y - yStart < row5Top + BORDER) {
			if (x - xStart >= (leftX - BORDER)
					&& x - xStart <= (leftX + smallBlockWidth / 3)) {
				canReplacingIndex = 8;
			} else if (x - xStart >= (rightX - BORDER)
					&& x - xStart <= (rightX + smallBlockWidth / 3)) {
				canReplacingIndex = 9;
			} else
				canReplacingIndex = 0;
		} else {
			// Between rows nothing is a target, so the tile returns to its start slot on release.
			canReplacingIndex = 0;
		}
	}

	/**
	 * Drops the dragged tile. With no target it returns to its starting slot; otherwise it trades
	 * places and map entries with the tile in the target slot. Example: dragging distance (tile 3)
	 * from slot 3 onto slot 1, which holds speed, sets viewPositions[0] = 3 and viewPositions[2] =
	 * 1, makes distance big at 24 dip and moves speed to slot 3 at 18 dip.
	 */
	private void moveBox(View view) {
		if (canReplacingIndex == 0) {
			phisicallyMoveBox(startingIndexDraggedView + 1, view,
					viewPositions[startingIndexDraggedView]);
		} else {
			int viewToMoveNumber = viewPositions[canReplacingIndex - 1]; // Number
																			// of
																			// view
																			// that
																			// is
																			// occupying
																			// new
																			// position
			viewPositions[canReplacingIndex - 1] = viewPositions[startingIndexDraggedView]; // Switch
																							// indexes
																							// in
																							// map
			viewPositions[startingIndexDraggedView] = viewToMoveNumber;
			// Resolves the displaced tile number back to its container so it can be moved into the
			// vacated slot.
			View viewToMove = null;
			switch (viewToMoveNumber) {
			case 1:
				viewToMove = laySpeed;
				break;
			case 2:
				viewToMove = layTime;
				break;
			case 3:
				viewToMove = layDistance;
				break;
			case 4:
				viewToMove = layHeart;
				break;
			case 5:
				viewToMove = layPower;
				break;
			case 6:
				viewToMove = layPace;
				break;
			case 7:
				viewToMove = layAltitude;
				break;
			case 8:
				viewToMove = layAltitudeUphill;
				break;
			case 9:
				viewToMove = layCalories;
				break;
			}
			// After the swap this entry equals the dragged tile's number, so its labels get the
			// size for the new slot.
			phisicallyMoveBox(canReplacingIndex, view,
					viewPositions[canReplacingIndex - 1]);
			phisicallyMoveBox(startingIndexDraggedView + 1, viewToMove,
					viewToMoveNumber);
		}
	}

	/**
	 * Writes the slot's margins and size into the view's existing params and resizes the labels of
	 * tile viewNumber, which must be the tile that view shows. An index outside 1 to 9 leaves the
	 * params unchanged but still reapplies them.
	 */
	private void phisicallyMoveBox(int index, View view, int viewNumber) {
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		switch (index) {
		case 1: // Set to top left big position
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.width = bigBlockWidth;
			layoutParams.height = bigBlockHeight;
			handleTextSize(textSizeBig, viewNumber);
			break;
		case 2: // Set to second row left
			layoutParams.leftMargin = leftX;
			layoutParams.topMargin = row2Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 3: // Set to second row right
			layoutParams.leftMargin = rightX;
			layoutParams.topMargin = row2Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 4: // Set to third row left
			layoutParams.leftMargin = leftX;
			layoutParams.topMargin = row3Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 5: // Set to third row right
			layoutParams.leftMargin = rightX;
			layoutParams.topMargin = row3Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 6: // Set to fourth row left
			layoutParams.leftMargin = leftX;
			layoutParams.topMargin = row4Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 7: // Set to fourth row right
			layoutParams.leftMargin = rightX;
			layoutParams.topMargin = row4Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 8: // Set to fifth row left
			layoutParams.leftMargin = leftX;
			layoutParams.topMargin = row5Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		case 9: // Set to fifth row right
			layoutParams.leftMargin = rightX;
			layoutParams.topMargin = row5Top;
			layoutParams.width = smallBlockWidth;
			layoutParams.height = smallBlockHeight;
			handleTextSize(textSizeSmall, viewNumber);
			break;
		}
		view.setLayoutParams(layoutParams);
		view.invalidate();
	}

	/**
	 * Sets both the value and title label of one tile to the same dip size; an unknown tile number
	 * changes nothing.
	 */
	private void handleTextSize(int textSize, int viewNumber) {
		switch (viewNumber) {
		case 1:
			lblSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblSpeedTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 2:
			lblTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblTimeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 3:
			lblDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblDistanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 4:
			lblHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblHeartRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 5:
			lblPower.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblPowerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 6:
			lblPace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblPaceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 7:
			lblAltitude.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblAltitudeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		case 8:
			lblAltitudeUphill.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblAltitudeUphillTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					textSize);
			break;
		case 9:
			lblCalories.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lblCaloriesTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			break;
		}
	}

}
