package com.fendelix.free;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a descendant tree with children to the right of their parent. A down arrow at the right
 * edge and an up arrow at the left edge stand for relatives beyond the drawn range.
 */
public class GraphViewDescen extends GraphViewClass implements GraphView
{

	// various statics
	static final int COLOR_LINKS = Color.rgb(189, 94, 56);

	// used to calculate box padding
	final float SPOUSE_BOX_PADDING_RATIO = 0.25f;

	boolean clicked = false;

	// hold points mapped to objects
	List<Pair<RectF, Object>> objectsPositions = new ArrayList<Pair<RectF, Object>>();

	// constructor
	public GraphViewDescen(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The hosting context must be a GraphActivity; any other context fails this cast.
		this.context = (GraphActivity) context;
	}

	// constructor
	public GraphViewDescen(GraphActivity context, Member root,
			FamilyDbSource dbSource)
	{
		super(context);
		this.context = context;
		// The family path comes from the "FamilyName" intent extra, so the activity must be
		// started with it.
		this.familyPath = Utilities.getFamilyPath(context, context.getIntent()
				.getStringExtra("FamilyName"));
		this.root = root;
	}

	/*
	 * this method calculates the required height of the graph
	 */
	@Override
	public int calculateRequiredHeight(Member root, FamilyDbSource dbSource,
			int generationsNumber)
	{
		// With a null format nothing is drawn. The return value is the number of box rows the
		// subtree needs, fractional spouse offsets included.
		float leafs = drawMembersRect(root, 1, 0, dbSource, null);
		int max_descendants = 1;
		int generations = recommendGenerationsNumberMax(generationsNumber);
		for (int i = 2; i <= generations; i++)
		{
			List<Member> l = getMembersEx(root, i, 1, dbSource);
			if (l.size() > max_descendants)
				max_descendants = l.size();
		}
		Log.e("FendeLix", "> " + max_descendants + ", "
				+ recommendMemberBoxHeight(generationsNumber) + ", "
				+ recommendPadding(generationsNumber));
		// Each row is one box plus a 40-unit gap, less the last gap, plus padding at both ends;
		// e.g. 3 rows, box height 50 and padding 10 give 150 + 80 + 20 = 250.
		return (int) (recommendMemberBoxHeight(generationsNumber) * leafs
				+ (leafs - 1) * 40.0f + recommendPadding(generationsNumber) * 2);
	}

	@Override
	protected List<Member> getMembersEx(Member root, int requiredGeneration,
			int currentGenertion, FamilyDbSource dbSource)
	{
		// Returns the members exactly requiredGeneration levels below the start, which sits at
		// currentGenertion. A member whose line ends early adds one null placeholder, so callers
		// must skip nulls. A start with no children yields an empty list when more than one level
		// is asked for.
		if (requiredGeneration == currentGenertion + 1)
		{
			List<Member> members = new ArrayList<Member>(
					root.getChildren(context, dbSource));
			if (members.isEmpty())
				members.add(null);
			return members;
		}
		else
		{
			List<Member> members = new ArrayList<Member>();

			for (Member member : root.getChildren(context, dbSource))
			{
				List<Member> children = new ArrayList<Member>(getMembersEx(
						member, requiredGeneration, currentGenertion + 1,
						dbSource));
				if (children.isEmpty())
					children.add(null);
				members.addAll(children);
			}
			return members;
		}
	}

	/*
	 * this is the main method of the algorithm used for calculating the
	 * position of rects, they are stored inside membersPositions, the links
	 * inside linksDownPositions and linksUpPositions
	 */
	@Override
	void algorithmSeparateGenerations(FamilyDbSource dbSource)
	{
		// Stale rects from an earlier layout would otherwise keep lookups by id succeeding.
		membersPositions.clear();
		linksDownPositions.clear();
		linksUpPositions.clear();
		// Rects must be placed first: the arrow and link passes look boxes up by id in
		// membersPositions.
		drawMembersRect(root, 1, 0, dbSource,
				Utilities.getGlobalPref(context, "names_format_tree",
						"given family"));
		drawMembersArrows(root, 1, dbSource);
		drawLinks(root, dbSource);
	}

	@Override
	public List<Member> getUpMembers()
	{
		// Uses its own database connection, closed before returning; father is listed before
		// mother.
		FamilyDbSource dbSource = new FamilyDbSource(context, context
				.getIntent().getStringExtra("FamilyName"));
		dbSource.open();

		List<Member> members = new ArrayList<Member>();
		if (root.getFather(context, dbSource) != null)
			members.add(root.getFather(context, dbSource));
		if (root.getMother(context, dbSource) != null)
			members.add(root.getMother(context, dbSource));

		dbSource.close();
		return members;
	}

	private void drawLinks(Member root, FamilyDbSource dbSource)
	{
		// Down links stretch from a box to the display's right edge.
		int width = context.getWindowManager().getDefaultDisplay().getWidth();

		// Members at the last drawn generation; those with children get a down link, null
		// placeholders are skipped.
		List<Member> members = getMembersEx(root,
				GraphViewClass.GENERATIONS_NUMBER_MAX, 1, dbSource);
		for (Member member : members)
		{
			if (member != null
					&& !member.getChildren(context, dbSource).isEmpty())
			{
				// create a new paint for each arrow
				Paint p0 = new Paint();
				p0.setColor(Color.rgb(189, 94, 56));

				RectF r1 = membersPositions.get(member.getId());
				{
					RectF r = new RectF(r1.right, r1.top, width, r1.bottom);
					drawableObjects.add(new DrawableArrow(r, true, p0));
					linksDownPositions.put(member.getId(), r);
				}
			}
		}

		// add links up
		List<Member> ups = new ArrayList<Member>();
		{
			if (root.getFather(context, dbSource) != null)
				ups.add(root.getFather(context, dbSource));
			if (root.getMother(context, dbSource) != null)
				ups.add(root.getMother(context, dbSource));

			if (!ups.isEmpty())
			{
				// create a new paint for each arrow
				Paint p0 = new Paint();
				p0.setColor(Color.rgb(189, 94, 56));

				// One up link spans from the left edge to the root box and keeps the parent list
				// for lookup.
				RectF r1 = membersPositions.get(root.getId());

				RectF r = new RectF(0, r1.top, r1.left, r1.bottom);
				drawableObjects.add(new DrawableArrow(r, false, p0));
				linksUpPositions.put(r, ups);
			}
		}

	}

	/*
	 * this method is responsible for drawing connection rects between parent
	 * and children recall this method until no parent left, keep zigzag
	 */
	private void drawMembersArrows(Member member, int level,
			FamilyDbSource dbSource)
	{
		boolean showSpouses = Utilities.loadGraphShowSpouses(context);

		// Same depth limit as drawMembersRect, so every child looked up here has a rect.
		if (level < GENERATIONS_NUMBER_MAX)
		{
			// get the position of the line before it dropped into two lines
			// (reference line)
			RectF p = membersPositions.get(member.getId());
			// Connectors start 2 units right of the parent box.
			float sx = p.right + 2;

			// create reference line paint, stored to be reused
			Paint memberLinesReferencePaint = new Paint();
			memberLinesReferencePaint.setColor(COLOR_LINKS);

			List<Pair<Member, List<Member>>> spousesChildren = member
					.getMemberSpousesChildren(context, dbSource);

			// used to space lines between father and children: spouses with
			// children plus the reference line for children, at least two
			int children_spouses_count = 1 + (showSpouses ? children_spouses_count(spousesChildren)
					: 1);
			if (children_spouses_count < 2)
				children_spouses_count = 2;

			// Slot index: the first spouse with children gets the rightmost vertical and each
			// later one moves a slot left. x stays above zero while in use because the count is at
			// least one more than the spouses with children.
			int x = children_spouses_count - 1;
			boolean level0Children = true;

			// This is the main loop level,
			// it is repeated per each spouse of member,
			// in each iteration we go through direct children only
			for (Pair<Member, List<Member>> spouseChildren : spousesChildren)
			{
				// initially when spouse == null, the points are equal to
				// member
				RectF spouseRect = p;
				float spouseX = sx;

				if (showSpouses && spouseChildren.first != null)
				{
					// calculate the point next to the spouse
					spouseRect = membersPositions.get(spouseChildren.first
							.getId());
					spouseX = spouseRect.right + 2;
				}

				// we need here to draw the arc before any lines
				boolean level1Children = true;

				for (Member child : spouseChildren.second)
				{
					RectF childRect = membersPositions.get(child.getId());

					// Splits the gap between connector start and child box into
					// children_spouses_count slots; e.g. gap 108, count 3, x 2: 100 / 3 * 2 + 4 ≈
					// 70.7. Without spouses count is 2 and x is 1, giving the gap's midpoint.
					float movePercent = (childRect.left - sx - 8)
							/ children_spouses_count * x + 4;
					
					// Add reference lines inside the box independent of whether
					// it has children or not
					if (level0Children)
					{
						// Runs only for the first child met, which has the rightmost slot, so the
						// reference line reaches every later vertical.
						level0Children = false;
						
						{
							Paint dotsPaint = new Paint();
							dotsPaint.setColor(COLOR_LINKS);

							RectF r = new RectF(sx - 4, p.centerY() - 8, sx + 4, p.centerY() + 8);
							// Start -90 with sweep 180 gives the right half of the oval, a half
							// dot on the box edge.
							addDrawableArc(r, -90, 180, true, dotsPaint);
						}

						// this represents the reference link that all others
						// would connect to
						addDrawableLine(sx, p.centerY(), sx + movePercent,
								p.centerY(), memberLinesReferencePaint);
					}
					if (showSpouses && spouseChildren.first != null)
					{
						// we show dots only if there are children for this spouses
						// and only for the first child
						if (spouseChildren.second.isEmpty() == false && level1Children)
						{
							Paint dotsPaint = new Paint();
							dotsPaint.setColor(COLOR_LINKS);

							RectF r = new RectF(spouseX - 4, spouseRect.centerY() - 8, spouseX + 4, spouseRect.centerY() + 8);
							addDrawableArc(r, -90, 180, true, dotsPaint);

							level1Children = false;
							addDrawableLine(spouseX, spouseRect.centerY(),
									spouseX + movePercent, spouseRect.centerY(),
									memberLinesReferencePaint);

							// Vertical at the spouse's slot joining the member's height to the
							// spouse's.
							addDrawableLine(spouseX + movePercent,
									p.centerY(),
									spouseX + movePercent,
									spouseRect.centerY(),
									memberLinesReferencePaint);
						}
					}
									
					// this is the zigzag line that connect between parent and
					// children (connect the parent reference line with
					// children reference line)
					addDrawableLine(sx + movePercent, p.centerY(), sx
							+ movePercent, childRect.centerY(), memberLinesReferencePaint);
					
					if (showSpouses && spouseChildren.first != null)
					{
						addDrawableLine(spouseX + movePercent, childRect.centerY(),
								childRect.left, childRect.centerY(),
								memberLinesReferencePaint);
					}
					else
					{
						addDrawableLine(sx + movePercent, childRect.centerY(), childRect.left,
								childRect.centerY(),
								memberLinesReferencePaint);
					}

					// this call drawing all children recursively
					drawMembersArrows(child, level + 1, dbSource);
				}
				// move to the next partition for the next spouse
				if (showSpouses && spouseChildren.second.isEmpty() == false)
				{
					x--;
				}
			}
		}
	}

	/**
	 * Counts spouse entries with at least one child; zero when there are none.
	 */
	private int children_spouses_count(List<Pair<Member, List<Member>>> spousesChildren)
	{
		int x = 0;
		for (Pair<Member, List<Member>> spouseChildren : spousesChildren)
		{
			if (spouseChildren.second.isEmpty() == false)
				x++;
		}
		return x;
	}

	/*
	 * this method responsible for rectangle drawing only, also calculate
	 * required width and height of rectangle it return y coordinates for the box
	 * already focused
	 */
	private float drawMembersRect(Member member, int level,
			float yPrevious, FamilyDbSource dbSource, String format)
	{
		boolean showSpouses = Utilities.loadGraphShowSpouses(context);
		
		boolean firstChild = true;
		float yLast = 0;
		if (level < GENERATIONS_NUMBER_MAX)
		{
			for (Member child : member.getChildren(context, dbSource))
			{
				float y1 = yLast;
				// The first child starts at the parent's row and each later child where the
				// previous subtree ended, so the parent lines up with its first child.
				if (firstChild)
					y1 = yPrevious;

				yLast = drawMembersRect(child, level + 1, y1, dbSource, format);
				firstChild = false;
			}
		}

		// draw principle member box
		if (format != null)
			drawMembersRectCore(member, level, yPrevious, format, false);

		// draw spouses boxes
		if (showSpouses)
		{
			// find the appropriate padding required between spouses
			float padding_ratio = (MEMBER_BOX_HEIGHT + 40 * SPOUSE_BOX_PADDING_RATIO)
					/ (MEMBER_BOX_HEIGHT + 40);
			List<Member> spouses = member.getSpousesChildrenMust(dbSource);
			for (Member spouse : spouses)
			{
				// Each spouse sits one offset below the previous one, so spouses push this
				// member's end row down.
				yPrevious += padding_ratio;
				if (format != null)
				{
					drawMembersRectCore(spouse, level, yPrevious,
							format, true);
				}
			}
		}

		// yLast is 0 only when no child was laid out, since each call returns more than its
		// non-negative start. The result is the later of the subtree end and this member's own
		// end.
		if (yLast != 0)
		{
			if (yLast >= (yPrevious + 1))
				return yLast;
			else
				return yPrevious + 1;
		}
		return yPrevious + 1;
	}
}
