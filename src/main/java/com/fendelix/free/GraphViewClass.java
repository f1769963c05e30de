/*
 * Abstract Android view that draws a family-tree graph as boxes, pictures, text and links, and
 * turns taps on that graph into navigation. `init` sizes everything from the display width and
 * stored graph settings, then subclasses lay members out through `drawMembersRectCore` and the
 * `addDrawable*` helpers. Those calls only record draw commands in `drawableObjects` and hit
 * rectangles in the position maps. `onDraw` replays the recorded commands under the stored scale
 * ratio. `onTouchEvent` remembers where a press began, and `interact` or `longClick` later
 * hit-test that point against the recorded rectangles scaled by the same ratio.
 */
package com.fendelix.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Subclasses supply the generation layout (`algorithmSeparateGenerations`) and the member query
 * (`getMembersEx`). The fields, helpers and `Drawable*` classes here are shared by every layout.
 */
public abstract class GraphViewClass extends View {

	static final String FONT_MEMBER_NAME = "sans";
	/**
	 * These sizing values are static, so `init` on any instance overwrites them for all instances.
	 * Each is recomputed from the display width there.
	 */
	static int GENERATIONS_NUMBER_MAX = 3;
	static int MEMBER_BOX_WIDTH = 100;
	static int MEMBER_BOX_HEIGHT = 40;
	static int PADDING = 40;
	static int TEXT_SIZE = 15;
	static float TEXT_SCALE_X = 0.8f;
	static final int MEMBER_BOX_PADDING_VERTICAL_MIN = 40;
	static final int COLOR_MEMBER_NAME = 0xff000000;
	static final int COLOR_MEMBER_BOX = Color.rgb(220, 255, 206);
	static final int COLOR_MEMBER_BOX_LIGHT = Color.rgb(245, 255, 231);
	static final int COLOR_MEMBER_BOX_SHADOW =  Color.rgb(149, 193, 108);
	static final int TEXT_PADDING = 5;
	static final int SHADOW_THICKNESS = 2;
	static boolean AFFORD_TWO_LINES = true;
	protected int MAX_WIDTH = 480;
	/**
	 * A value of -1 means no pending press. `initXnY` hands the point out once and then resets
	 * both coordinates to -1.
	 */
	int xTouch = -1;
	int yTouch = -1;
	private boolean scaleDisable = false;
	/**
	 * Holds -1 until the first draw. `onDraw` writes it before replaying objects, so
	 * `DrawableBitmap.draw` always reads the current scale.
	 */
	private float scaleLast = -1;
	private int generationsLast = -1;
	
	// Drawable objects list
	List<DrawableObject> drawableObjects = new CopyOnWriteArrayList<DrawableObject>();
	/**
	 * Keyed by member id. The Boolean is true when a real photo was loaded and false when a
	 * built-in default picture is used.
	 */
	Map<String, Pair<Bitmap, Boolean>> memberBitmapsCache = new HashMap<String, Pair<Bitmap, Boolean>>();
	String familyPath = "";
	/**
	 * Dereferenced by `init`, `onDraw`, `onMeasure` and the settings helpers, so it must be set
	 * before any of them run.
	 */
	GraphActivity context = null;
	/**
	 * Graph height in unscaled pixels; `onMeasure` multiplies it by the scale ratio.
	 */
	int calculatedHeight = 100;
	// family data
	Member root = null;
	
	// Hot points to click
	Map<String, RectF> membersPositions = new HashMap<String, RectF>();
	Map<String, RectF> linksDownPositions = new HashMap<String, RectF>();
	/**
	 * Keyed by the link rectangle itself, so a lookup needs that exact instance. The value holds
	 * the parents that the link leads to.
	 */
	Map<RectF, List<Member>> linksUpPositions = new HashMap<RectF, List<Member>>();

	/**
	 * Clears the recorded drawables and member rectangles, then recomputes the static sizes and
	 * the required height. `root` must be set beforehand.
	 */
	void init(FamilyDbSource dbManager) {
		drawableObjects.clear();
		membersPositions.clear();
		
		MAX_WIDTH = context.getWindowManager().getDefaultDisplay().getWidth();
		PADDING = recommendPadding(MAX_WIDTH);
		GENERATIONS_NUMBER_MAX = recommendGenerationsNumberMax(MAX_WIDTH);
		// `TEXT_SIZE` must be assigned before `MEMBER_BOX_HEIGHT`, because
		// `recommendMemberBoxHeight` reads the static `TEXT_SIZE` rather than recomputing it.
		TEXT_SIZE = recommendTextSize(MAX_WIDTH);
		AFFORD_TWO_LINES = affordTwoLines(MAX_WIDTH);
		MEMBER_BOX_WIDTH = recommendMemberBoxWidth(MAX_WIDTH);
		MEMBER_BOX_HEIGHT = recommendMemberBoxHeight(MAX_WIDTH);
		Display display = context.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// `root` is passed to `getMembersEx` for every generation from 2 up to the limit.
		calculatedHeight = calculateRequiredHeight(root, dbManager,  width);
	}

	static int recommendPadding(int width) {
		if (width <= 400) return 15;
		else return 40;
	}

	static float recommendTextScaleX(int width) {
		return 0.8f;
	}

	/**
	 * A stored font setting always wins. Otherwise the size comes from the width band (width 480
	 * gives 15) and is saved, so later calls return the stored value.
	 */
	int recommendTextSize(int width) {
		int setting;
		
		if(Utilities.isFoundGraphSettingFont(context)) {
			setting = Utilities.loadGraphSettingFont(context);
		}
		else {
			if(width <= 300) {
				setting = 10;
			}
			else if(width <= 400) {
				setting = 10;
			}
			else if(width <= 500) {
				setting = 15;
			}
			else if(width <= 800) {
				setting = 20;
			}
			else if(width <= 1200) {
				setting = 20;
			}
			else {
				setting = 20;
			}
			Utilities.setGraphSettingFont(context, setting);
		}
		return setting;
	}

	/**
	 * Same stored-setting-first rule as the text size. Without a setting, width 480 gives 3
	 * generations and width 720 gives 4, and the choice is saved.
	 */
	int recommendGenerationsNumberMax(int width) {
		int setting;
		if(Utilities.isFoundGraphSettingGenerations(context)) {
			setting = Utilities.loadGraphSettingGenerations(context);
		}
		else {
			if(width <= 300) {
				setting = 2;
			}
			else if(width <= 600) {
				setting = 3;
			}
			else if(width <= 1200) {
				setting = 4;
			}
			else {
				setting = 5;
			}
			Utilities.setGraphSettingGenerations(context, setting);
		}
		return setting;
	}

	/**
	 * Splits the padded width into `gen` boxes plus `gen-1` gaps, each gap being 1/SPACE_RATIO of
	 * a box. Width 480 with 3 generations: padding 40, usable width 400, extra 2/6.5≈0.31, box
	 * 400/3.31 → 120.
	 */
	int recommendMemberBoxWidth(int width) {
		float SPACE_RATIO = 6.5f;
		if (width <= 400) SPACE_RATIO = 4;
		float realWidth = width - 2 * recommendPadding(width);
		float gen = recommendGenerationsNumberMax(width);
		float genExtra = (gen-1) / SPACE_RATIO;
		return (int) (realWidth / (gen + genExtra));
	}

	/**
	 * With no stored setting, the second line is shown only when more than 3 generations fit. The
	 * choice is saved, so it stays fixed on later calls.
	 */
	boolean affordTwoLines(int width) {
		boolean showDates;
		if(Utilities.isFoundGraphSettingShowDates(context)) {
			showDates = Utilities.loadGraphSettingShowDates(context);
			Log.e("FendeLix", "AFFORD YES" + width + ", " + showDates);
		}
		else {
			showDates = (recommendGenerationsNumberMax(width) > 3);
			Log.e("FendeLix", "AFFORD NO" + width + ", " + showDates);
			Utilities.setGraphSettingShowDates(context, showDates);
		}
		return showDates;
	}

	/**
	 * One line: `TEXT_SIZE` + 2 paddings + 10. Two lines: 2×`TEXT_SIZE` + 3 paddings + 10. With
	 * `TEXT_SIZE` 15 and two lines, this gives 30+15+10 = 55.
	 */
	int recommendMemberBoxHeight(int width) {
		int recommendedHeight;
		int sizeMul = 1;
		int paddingMul = 2;
		
		if(affordTwoLines(width)) {
			++sizeMul;
			++paddingMul;
		}
		
		recommendedHeight = sizeMul * TEXT_SIZE + paddingMul * (TEXT_PADDING) + 10;
		return recommendedHeight;
	}
	
	abstract void algorithmSeparateGenerations(FamilyDbSource dbManager);
	
	protected abstract List<Member> getMembersEx(Member root, int generation, int x, FamilyDbSource dbManager);
	
	public GraphViewClass(Context context) {
		super(context);
	}

	public GraphViewClass(Context zContext, AttributeSet attrs) {
		super(zContext, attrs);
	}
	
	/**
	 * Generation 1 counts as a single member, and the tallest later generation sets the height.
	 * Four members, box height 55 and padding 40 give 4×55 + 3×40 + 2×40 = 420.
	 */
	public int calculateRequiredHeight(Member root, FamilyDbSource dbManager, int width) {
		int maxGenerationsMembersCount = 1;
		int GENERATIONS_MAX = recommendGenerationsNumberMax(width);
		for(int i = 2; i <= GENERATIONS_MAX; ++i) {
			List<Member> members = getMembersEx(root, i, 1, dbManager);
			if(members.size() > maxGenerationsMembersCount) maxGenerationsMembersCount = members.size();
		}
		Log.e("FendeLix", "> " + maxGenerationsMembersCount + ", " + recommendMemberBoxHeight(width) + ", " + recommendPadding(width));
		return maxGenerationsMembersCount * recommendMemberBoxHeight(width) + (maxGenerationsMembersCount-1) * MEMBER_BOX_PADDING_VERTICAL_MIN + 2 * recommendPadding(width);
	}

	void redraw() {
		invalidate();
	}

	/**
	 * Returns the same instance when the scale is 1 and a new rectangle otherwise. Callers must
	 * therefore not modify the result.
	 */
	RectF scaleRectF(RectF rect, float scale) {
		if (scale == 1) return rect;
		else return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
	}

	/**
	 * `xLevels` is a 1-based column and `yLevelsPrevoius` a possibly fractional row. The column
	 * step is one box plus an equal share of the leftover width, so `GENERATIONS_NUMBER_MAX` must
	 * exceed 1 or the integer division throws. Width 480, padding 40, box 120 and 3 generations
	 * give leftover 40, step 140, and column 2 at x=180.
	 */
	void drawMembersRectCore(Member member, int xLevels, float yLevelsPrevoius, String format, boolean light) {
		int realMaxWidth = MAX_WIDTH - 2 * PADDING // real width of graph
				- MEMBER_BOX_WIDTH // width of one element
				* GENERATIONS_NUMBER_MAX;
		int maxGenerationWidth = MEMBER_BOX_WIDTH + realMaxWidth / (GENERATIONS_NUMBER_MAX - 1);
	
		int generationX = PADDING + (xLevels - 1) * maxGenerationWidth;
		// Rows advance by box height plus the fixed 40 px gap. Row 1.5 with box height 55 lands at
		// 40 + 95×1.5 = 182.
		int generationMemberY = (int)(PADDING + (MEMBER_BOX_HEIGHT + MEMBER_BOX_PADDING_VERTICAL_MIN) * yLevelsPrevoius);
	
		RectF rect = new RectF(generationX, generationMemberY, generationX + MEMBER_BOX_WIDTH, generationMemberY + MEMBER_BOX_HEIGHT);
		// The unscaled rectangle is recorded for tap hit-testing before any drawing is queued.
		membersPositions.put(member.getId(), rect);
		// SHADOW 
		Paint paint = new Paint();
		paint.setColor(COLOR_MEMBER_BOX_SHADOW);
		RectF rectShadow = new RectF(rect);
		// The shadow is queued first and offset by 2 px, so the box queued next covers all of it
		// except the lower-right edge.
		rectShadow.offset(SHADOW_THICKNESS, SHADOW_THICKNESS);
		addDrawableRoundRect(rectShadow, 5.0f, 5.0f, paint);

		// BOX
		Paint paint2 = new Paint();
		paint2.setColor(light ? COLOR_MEMBER_BOX_LIGHT : COLOR_MEMBER_BOX);
		addDrawableRoundRect(rect, 5.0f, 5.0f, paint2);
	
		// TEXT
		Paint paintText = new Paint();
		paintText.setColor(COLOR_MEMBER_NAME);
		paintText.setTextSize(TEXT_SIZE);
		paintText.setTextScaleX(TEXT_SCALE_X);
		Typeface tf = Typeface.create(FONT_MEMBER_NAME, Typeface.DEFAULT_BOLD.getStyle());
		paintText.setTypeface(tf);
		
		// picture
		RectF bitmapRect = new RectF(rect);
		// The picture takes the leftmost box-width/4.5 strip, made 4 px shorter and moved 2 px
		// inward. With box 120 it is about 26.7 px wide.
		bitmapRect.right = bitmapRect.right - MEMBER_BOX_WIDTH + (float)(MEMBER_BOX_WIDTH / 4.5);
		bitmapRect.bottom -= 4;
		bitmapRect.offset(2, 2);
		// The cached bitmap is reused, so only the first call for a member decides its picture
		// size.
		Pair<Bitmap, Boolean> pair = getMemberBitmap(member, (int)bitmapRect.width(), (int)bitmapRect.height());
		Bitmap bitmap = pair.first;
		addDrawableBitmap(member.id, member.sex, !Utilities.isEmpty(member.profilePhoto) ? member.profilePhoto : null, bitmap, new Rect(0, 0, (int)bitmapRect.width(), (int)bitmapRect.height()), bitmapRect, paint, pair.second);
	
		// first line (name)
		int memberNameOffset = (int)(MEMBER_BOX_WIDTH / 4.5) + 2;
		String nameActual = Utilities.cutLargestString(
				Utilities.formatName(member.firstNameEx, format), 
				paintText, MEMBER_BOX_WIDTH - (2 * TEXT_PADDING) - memberNameOffset);
		Rect boundsActual = new Rect();
		// measure the (actual) first line and get some parameters
		paintText.getTextBounds(nameActual, 0, nameActual.length(), boundsActual);
		// add line 1
		int line1OffsetY = boundsActual.bottom + (TEXT_SIZE - (boundsActual.bottom - boundsActual.top)) / 2;
		addDrawableText(nameActual, generationX + memberNameOffset + TEXT_PADDING, TEXT_SIZE + generationMemberY + 2 * TEXT_PADDING - line1OffsetY, paintText);
	
		if(AFFORD_TWO_LINES) {
			// second line (birth)
			String birthActual = Utilities.cutLargestString(Utilities.getMemberBirthDeathSummaryShort(member), 
					paintText, MEMBER_BOX_WIDTH - (2 * TEXT_PADDING) - memberNameOffset);
			// measure the (actual) second line and get some parameters
			paintText.getTextBounds(birthActual, 0, birthActual.length(), boundsActual);
			// add line 2
			int line2OffsetY = boundsActual.bottom + (TEXT_SIZE - (boundsActual.bottom - boundsActual.top)) / 2;
			// The second baseline sits one further `TEXT_SIZE` and one `TEXT_PADDING` below the
			// first, using the same centring offset.
			addDrawableText(birthActual, generationX + memberNameOffset + TEXT_PADDING, TEXT_SIZE * 2 + generationMemberY + 3 * TEXT_PADDING - line2OffsetY, paintText);
		}
	}

	/**
	 * A recorded draw command, replayed on each `onDraw` in insertion order, so later objects
	 * paint over earlier ones.
	 */
	abstract class DrawableObject {
		abstract void draw(Canvas canvas, boolean scaleChanged);
	}
	
	class DrawableArc extends DrawableObject {
		RectF oval;
		float startAngle;
		float sweepAngle;
		boolean useCenter;
		Paint paint;
	
		@Override
		void draw(Canvas canvas, boolean scaleChanged) {
			canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
		}
	}

	/**
	 * Stores the oval and paint references as given. Changing either afterwards changes what is
	 * drawn.
	 */
	void addDrawableArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
		DrawableArc dText = new DrawableArc();
		dText.oval = oval;
		dText.startAngle = startAngle;
		dText.sweepAngle = sweepAngle;
		dText.useCenter = useCenter;
		dText.paint = paint;
		drawableObjects.add(dText);
	}

	class DrawableBitmap extends DrawableObject {
		String memberId;
		Member.Sex memberGender;
		String file;
		Bitmap bitmap;
		Rect rect;
		RectF rectf2;
		boolean found = false;
		RectF rectf;
		Paint paint;
	
		@Override
		void draw(Canvas canvas, boolean scaleChanged) {
			// Bitmaps are loaded at 3× box size, so `3/scaleLast` relates bitmap pixels to
			// on-screen pixels. `diffX` and `diffY` are the margins cropped from each side: a 90
			// px wide bitmap in a 26 px rect at scale 1 loses (30−26)/2 = 2 px per side.
			float scale = 3.0f / scaleLast;
			int diffX = (int)((bitmap.getWidth() / scale - rect.width() * scaleLast) / 2);
			int diffY = (int)((bitmap.getHeight() / scale - rect.height() * scaleLast) / 2);
			// Default pictures are drawn stretched into the square `rectf2`. Real photos go
			// through a clamping shader mapped onto `rectf`, so they fill the area with 5 px
			// rounded corners.
			if(!found) canvas.drawBitmap(bitmap, null, rectf2, paint);
			else {
				BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				Matrix m = new Matrix();
				m.setRectToRect(new RectF(diffX, diffY, bitmap.getWidth() - diffX, bitmap.getHeight() - diffY), rectf, Matrix.ScaleToFit.FILL);
				shader.setLocalMatrix(m);
				paint.setShader(shader);
				canvas.drawRoundRect(rectf, 5.0f, 5.0f, paint);
			}
		}
	}
	
	void addDrawableBitmap(String memberId, Member.Sex memberGender, String file, Bitmap bitmap, Rect rect, RectF rectf, Paint paint, boolean found) {
		DrawableBitmap dBitmap = new DrawableBitmap();
		dBitmap.memberId = memberId;
		dBitmap.memberGender = memberGender;
		dBitmap.file = file;
		dBitmap.bitmap = bitmap;
		dBitmap.rect = rect;
		dBitmap.rectf = rectf;
		dBitmap.paint = paint;
		dBitmap.found = found;
		// Builds a square centred in `rectf` on its shorter side. A 26×51 area keeps left and
		// right and moves top and bottom in by 12.5, giving 26×26.
		if(!found) {
			dBitmap.rectf2 = new RectF(rect.width()  < rect.height() ? rectf.left 								: rectf.left + (rectf.width() - rectf.height()) / 2, 
									   rect.width()  > rect.height() ? rectf.top 									: rectf.top + (rectf.height() - rectf.width()) / 2,
									   rect.width()  < rect.height() ? rectf.right 								: rectf.right - (rectf.width() - rectf.height()) / 2, 
									   rect.width()  > rect.height() ? rectf.bottom 							: rectf.bottom - (rectf.height() - rectf.width()) / 2);
		}
		drawableObjects.add(dBitmap);
	}
	
	class DrawableLine extends DrawableObject {
		float startX;
		float startY;
		float stopX;		
		float stopY;		
		Paint paint;

		@Override
		void draw(Canvas canvas, boolean scaleChanged) {
			canvas.drawLine(startX, startY, stopX, stopY, paint);
		}
	}

	void addDrawableLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		DrawableLine dText = new DrawableLine();
		dText.startX = startX;
		dText.startY = startY;
		dText.stopX = stopX;
		dText.stopY = stopY;
		dText.paint = paint;
		drawableObjects.add(dText);
	}

	class DrawableText extends DrawableObject {
		String text;
		float x;
		float y;
		Paint paint;

		@Override
		void draw(Canvas canvas, boolean scaleChanged) {
			canvas.drawText(text, x, y, paint);
		}
	}

	void addDrawableText(String text, float x, float y, Paint paint) {
		DrawableText dText = new DrawableText();
		dText.text = text;
		dText.x = x;
		dText.y = y;
		dText.paint = paint;
		drawableObjects.add(dText);
	}

	class DrawableRoundRect extends DrawableObject {
		RectF rectf;
		float rx;
		float ry;
		Paint paint;

		@Override
		void draw(Canvas canvas, boolean scaleChanged) {
			canvas.drawRoundRect(rectf, rx, ry, paint);
		}
	}
	
	void addDrawableRoundRect(RectF rectf, float rx, float ry, Paint paint) {
		DrawableRoundRect dRoundRect = new DrawableRoundRect();
		dRoundRect.rectf = rectf;
		dRoundRect.rx = rx;
		dRoundRect.ry = ry;
		dRoundRect.paint = paint;
		drawableObjects.add(dRoundRect);
	}
	
	/**
	 * An arrow icon drawn from a resource; `direction` true picks the right-pointing image. The
	 * bitmap is decoded on every construction.
	 */
	class DrawableArrow extends DrawableObject {
		boolean direction = true; 
		Bitmap arrow = null;
		RectF rectf;
		Paint paint;

		public DrawableArrow(RectF rectf, boolean direction, Paint paint) {
			super();
			this.rectf = new RectF(rectf);
			this.direction = direction;
			this.paint = paint;
			float width = rectf.width();
			float height = rectf.height();
			float size = height < width ? height : width;
			float paddingVertical = (height - size) / 2;
			float paddingHorizontal = (width - size) / 2;
			// The area becomes a square with the shorter side, centred in the original. A 40x20
			// rect yields a 20x20 area 10 px in from each side.
			this.rectf = new RectF(rectf.right - size - paddingHorizontal, rectf.top + paddingVertical, 
									rectf.right - paddingHorizontal, rectf.bottom - paddingVertical);
			arrow = BitmapFactory.decodeResource(getResources(), 
					direction ? R.drawable.bullet_arrow_right : R.drawable.bullet_arrow_left);
		}

		@Override
		void draw(Canvas canvas, boolean scaleChanged) {
			canvas.drawBitmap(arrow, null, rectf, paint);
		}
	}

	/**
	 * Measures growing prefixes until the right edge of the text bounds passes `width`, then steps
	 * back one. It returns the longest fitting prefix, or an empty string for an empty input or
	 * when even the first character is too wide.
	 */
	protected String calculateLargestString(String string, Paint paint, int width) {
		int i;
		for (i = 1; i <= string.length(); ++i) {
			Rect boundsActual = new Rect();
			paint.getTextBounds(string, 0, i, boundsActual);
			if (boundsActual.right > width) {
				break;
			}
		}
		// When everything fits, the loop ends at length+1, so this decrement leaves `i` at the
		// full length.
		--i;
		if (i > string.length()) {
			i = string.length();
		}
		if (i == 0) {
			return "";
		} else return string.substring(0, i);
	}

	final int DEFAULT_PHOTO_PADDING = 3;
	/**
	 * The first call per member id decides the bitmap and its size; later calls return the cached
	 * pair and ignore the size arguments. Pictures are requested at 3× size to match the factor in
	 * `DrawableBitmap.draw`.
	 */
	Pair<Bitmap, Boolean> getMemberBitmap(Member member, int maxWidth, int maxHeight) {
		Bitmap bitmap;
		boolean found;
		
		Pair<Bitmap, Boolean> pair;
		if(memberBitmapsCache.containsKey(member.getId())) {
			pair = memberBitmapsCache.get(member.getId());
		}
		else {
			found = true;
			float factor = 3; 
			if (member.isPhotoFound(familyPath)) {
				bitmap = member.getPhotoBitmap(familyPath, (int) (maxWidth * factor), (int) (maxHeight * factor));
			} else {
				found = false;
				// Decode the default picture at half size
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Default pictures are decoded at half resolution. Female members get the female
				// image and every other sex gets the generic one.
				opt.inSampleSize = 2;
				int resource = R.drawable.member;
				if (member.getSex() == Member.Sex.SEX_FEMALE) {
					resource = R.drawable.female;
				}
				bitmap = BitmapFactory.decodeResource(getResources(), resource, opt);
			}
			bitmap = Utilities.smartScaledBitmap(bitmap, false, (int)(maxWidth * factor), (int)(maxHeight * factor), !found);
			pair = new Pair<Bitmap, Boolean>(bitmap, found);
			memberBitmapsCache.put(member.getId(), pair);
		}
		return pair;
	}

	public void scaleEnable() {
		scaleDisable = false;
	}

	public void scaleDisable() {
		scaleDisable = true;
	}

	/**
	 * Nothing is drawn until the activity reports `done`. A change of scale since the previous
	 * draw empties the bitmap cache, which only affects bitmaps fetched later, not ones already
	 * recorded.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (context.done) {
			float scale;
			if(scaleDisable)
				scale = 1.0f;
			else
				scale = Utilities.loadGraphScaleRatio(context); 
			canvas.scale(scale, scale);
			boolean fromCache = (scaleLast != -1 && scaleLast != scale);
			scaleLast = scale;
			if(fromCache) memberBitmapsCache.clear();
			// The copy-on-write list iterates over a snapshot, so objects added while drawing do
			// not disturb this loop.
			Iterator<DrawableObject> it = drawableObjects.iterator();
			while (it.hasNext()) {
				DrawableObject dObject = it.next();
				dObject.draw(canvas, fromCache);
			}
		}
	}
	
	/**
	 * The width is never below the display width, while the height follows the scale exactly. At
	 * scale 0.8 with width 480 and height 420, the view measures 480×336.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float scale;
		if(scaleDisable)
			scale = 1.0f;
		else
			scale = Utilities.loadGraphScaleRatio(context);

		Display display = context.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int minWidthScaled = (int)(width * scale);
		if (minWidthScaled < width) {
			minWidthScaled = width;
		}
		int measuredHeight = (int)(calculatedHeight * scale);
		setMeasuredDimension(minWidthScaled, measuredHeight);
	}

	Pair<Integer, Integer> initXnY() {
		int x = xTouch;
		int y = yTouch;

		xTouch = -1;
		yTouch = -1;
		return new Pair<Integer, Integer>(x, y);
	}
	
	/**
	 * Only the press position is stored. Returning false leaves the event unconsumed, so the rest
	 * of the gesture is not delivered to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e("FendeLix", "GraphViewDesc::onTouchEvent '" + event.getAction() + "', '" + event.getX() + "', '" + event.getY() + "'");
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			xTouch = (int) event.getX();
			yTouch = (int) event.getY();
		}
		return false;
	}
	
	/**
	 * All three maps are checked in turn, and each loop stops at its first hit. A point inside
	 * both a member box and a link rectangle therefore triggers both actions.
	 */
	public void interact() {
		Pair<Integer, Integer> coordinates = initXnY();
		int x = (int)coordinates.first;
		int y = (int)coordinates.second;
		float scale = Utilities.loadGraphScaleRatio(context);
		// MEMBER
		for (Map.Entry<String, RectF> entry : membersPositions.entrySet()) {
			RectF rect = scaleRectF(entry.getValue(), scale);
			if (rect.contains(x, y)) {
				Utilities.gotoProfileActivity(context, entry.getKey());
				break;
			}
		}
		// LINKS DOWN
		for (Map.Entry<String, RectF> entry : linksDownPositions.entrySet()) {
			RectF rect = scaleRectF(entry.getValue(), scale);
			if (rect.contains(x, y)) {
				Utilities.gotoGraphActivity(context, entry.getKey());
				break;
			}
		}
		// LINKS UP
		for (Map.Entry<RectF, List<Member>> entry : linksUpPositions.entrySet()) {
			RectF rect = scaleRectF(entry.getKey(), scale);
			if (rect.contains(x, y)) {
				List<Member> parents = entry.getValue();
				// Exactly one parent opens that parent's graph directly. Any other count,
				// including an empty list, shows the selection dialog.
				if(parents.size() == 1) {
					Utilities.gotoGraphActivity(context, parents.get(0).getId());
				}
				else {
					context.showParentsDialog(parents);
				}
				break;
			}
		}
	}
	
	public void longClick() {
		Pair<Integer, Integer> coordinates = initXnY();
		int x = (int)coordinates.first;
		int y = (int)coordinates.second;
		float scale = Utilities.loadGraphScaleRatio(context);
		// MEMBER
		for (Map.Entry<String, RectF> entry : membersPositions.entrySet()) {
			RectF rect = scaleRectF(entry.getValue(), scale);
			if (rect.contains(x, y)) {
				// A database connection is opened only for the hit member, using the family name
				// passed in the activity intent. It is closed once the options dialog has been
				// given the member.
				FamilyDbSource dbManager = new FamilyDbSource(context, context.getIntent().getStringExtra(
						"FamilyName"));
				dbManager.open();
				context.showOptionsDialog(dbManager.getMember(entry.getKey()));
				dbManager.close();	
				break;
			}
		}
	}
	
}
