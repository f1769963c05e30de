/*
 * Lays out an ancestor chart growing rightward from a root member, down to GENERATIONS_NUMBER_MAX
 * generations. algorithmSeparateGenerations clears the position maps, then runs three passes in a
 * fixed order. drawMembersRect places every ancestor's rectangle into membersPositions.
 * drawMembersArrows joins each member to its parents with elbow lines. drawLinks adds arrows
 * toward ancestors past the last generation and back toward the root's children. The later passes
 * read rectangles that the first pass stored, so the order cannot change.
 */
package com.fendelix.free;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class GraphViewAscen extends GraphViewClass implements GraphView {
	final static int COLOR_LINKS = Color.rgb(189, 94, 56);

	List<Pair<RectF, Object>> objectsPositions = new ArrayList<Pair<RectF, Object>>();
	boolean clicked = false;

	public GraphViewAscen(Context zContext, AttributeSet attrs) {
		super(zContext, attrs);
		// The cast throws if this view is inflated with a context that is not a GraphActivity.
		context = (GraphActivity) zContext;
		RectF rect = new RectF();
		Paint p = new Paint();
	}

	public GraphViewAscen(GraphActivity zContext, Member zRoot,
			FamilyDbSource dbManager) {
		super(zContext);
		context = zContext;
		familyPath = Utilities.getFamilyPath(
				zContext,
				zContext.getIntent().getStringExtra("FamilyName"));
		RectF rect = new RectF();
		Paint p = new Paint();
		root = zRoot;
	}

	@Override
	protected List<Member> getMembersEx(Member root, int requiredGeneration,
			int currentGenertion, FamilyDbSource dbManager) {
		// Returns the members exactly requiredGeneration levels above the start, where the root's
		// parents sit at currentGenertion + 1. A missing branch yields one null entry. For
		// example, with required 3 and current 1, a root with only father F, whose parents are FF
		// and FM, gives [FF, FM].
		List<Member> parents = new ArrayList<Member>();

		// Add root parents to members list.
		Member tmp = root.getFather(context, dbManager);
		if (tmp != null)
			parents.add(tmp);
		tmp = root.getMother(context, dbManager);
		if (tmp != null)
			parents.add(tmp);

		// This is the last level: a member with no parents still adds one null entry.
		if (requiredGeneration == (currentGenertion + 1)) {
			// Add null parents if there is no real parents.
			if (parents.isEmpty())
				parents.add((Member) null);
		} else {
			List<Member> newRoot = new ArrayList<Member>();
			for (Member parent : parents) {
				List<Member> rootMembers = new ArrayList<Member>(getMembersEx(
						parent, requiredGeneration, currentGenertion + 1,
						dbManager));
				// A branch that came back empty, because a parent had no parents of its own, is
				// kept as a single null.
				if (rootMembers.isEmpty())
					rootMembers.add((Member) null);
				newRoot.addAll(rootMembers);
			}
			parents = newRoot;
		}
		return parents;
	}

	@Override
	void algorithmSeparateGenerations(FamilyDbSource dbManager) {
		// Clearing these maps stops entries from an earlier layout of another root from surviving
		// into this one.
		membersPositions.clear();
		linksDownPositions.clear();
		linksUpPositions.clear();
		drawMembersRect(root, 1, 0, dbManager, Utilities
				.getGlobalPref(context, "names_format_tree", "given family"));
		drawMembersArrows(root, 1, dbManager);
		drawLinks(root, dbManager);
	}

	@Override
	public List<Member> getUpMembers() {
		// Opens its own short-lived database source for the family named in the intent, and closes
		// it before returning the root's children.
		FamilyDbSource dbManager = new FamilyDbSource(context,
				context.getIntent().getStringExtra("FamilyName"));
		dbManager.open();
		List<Member> children = root.getChildren(context, dbManager);
		dbManager.close();
		return children;
	}

	private void drawLinks(Member root, FamilyDbSource dbManager) {
		int maxDrawX = context.getWindowManager().getDefaultDisplay()
				.getWidth();

		// These are the members in the outermost column that drawMembersRect placed; null
		// placeholders are skipped below.
		List<Member> membersEx = getMembersEx(root, GENERATIONS_NUMBER_MAX, 1,
				dbManager);
		for (Member member : membersEx) {
			if (member != null
					&& ((member.getFather(context, dbManager) != null) || (member
							.getMother(context, dbManager) != null))) {
				Paint linePaint = new Paint();
				linePaint.setColor(Color.rgb(189, 94, 56));
				// Each member that has a parent gets a rightward arrow reaching the display width.
				// It also gets a 30-pixel zone to the right of its rectangle, keyed by the
				// member's id.
				RectF memberRect = membersPositions.get(member.getId());
				RectF arrowRectf = new RectF(memberRect.right, memberRect.top,
						maxDrawX, memberRect.bottom);
				drawableObjects.add(new DrawableArrow(arrowRectf, true,
						linePaint));
				linksDownPositions.put(
						member.getId(),
						new RectF(memberRect.right, memberRect.top,
								memberRect.right + 30.0F,
								memberRect.bottom));
			}

		}

		List<Member> children = root.getChildren(context, dbManager);
		// The leftward arrow and the 30-pixel zone left of the root are mapped to the root's whole
		// children list.
		if (!children.isEmpty()) {
			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(189, 94, 56));
			RectF memberRect = membersPositions.get(root.getId());
			RectF arrowRectf = new RectF(0, memberRect.top, memberRect.left,
					memberRect.bottom);
			drawableObjects.add(new DrawableArrow(arrowRectf, false, linePaint));
			linksUpPositions.put(new RectF(memberRect.left - 30.0F,
					memberRect.top, memberRect.left, memberRect.bottom),
					children);
		}

	}

	private void drawMembersArrows(Member parent, int xGeneration,
			FamilyDbSource dbManager) {
		// The depth limit matches drawMembersRect, so every parent looked up here already has a
		// rectangle in membersPositions.
		if (xGeneration < GENERATIONS_NUMBER_MAX) {
			RectF rootRect = membersPositions.get(parent.getId());
			// Each link runs from 2 pixels right of the child's rectangle to half the gap before
			// the parent's left edge. It then turns vertically to the parent's centre line and
			// runs on to the parent's left edge.
			float rootRectRight = rootRect.right + 2;

			Paint linePaint = new Paint();
			linePaint.setColor(COLOR_LINKS);
			Member fatherParent = parent.getFather(context, dbManager);
			boolean firstParent = true;

			if (fatherParent != null) {
				RectF parentRect = membersPositions.get(fatherParent.getId());
				addDrawableLine(
						rootRectRight,
						rootRect.centerY(),
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						rootRect.centerY(), linePaint);
				addDrawableLine(
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						rootRect.centerY(),
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						parentRect.centerY(), linePaint);
				addDrawableLine(
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						parentRect.centerY(), parentRect.left,
						parentRect.centerY(), linePaint);
				Paint headPaint = new Paint();
				headPaint.setColor(COLOR_LINKS);
				// The head is an 8 by 16 arc swept from 90 to 270 degrees, a half-ellipse centred
				// on the parent's left edge.
				addDrawableArc(new RectF(parentRect.left
						- 4.0F, parentRect.centerY()
						- 8.0F, parentRect.left
						+ 4.0F, parentRect.centerY()
						+ 8.0F), 90, 180, true, headPaint);
				drawMembersArrows(fatherParent, xGeneration + 1, dbManager);
				firstParent = false;
			}

			Member motherParent = parent.getMother(context, dbManager);
			if (motherParent != null) {
				RectF parentRect = membersPositions.get(motherParent.getId());
				// The shared horizontal stub from the child is drawn only when no father branch
				// has already drawn it.
				if (firstParent) {
					addDrawableLine(
							rootRectRight,
							rootRect.centerY(),
							rootRectRight
									+ ((parentRect.left - rootRectRight) / 2),
							rootRect.centerY(), linePaint);
				}
				addDrawableLine(
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						rootRect.centerY(),
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						parentRect.centerY(), linePaint);
				addDrawableLine(
						rootRectRight
								+ ((parentRect.left - rootRectRight) / 2),
						parentRect.centerY(), parentRect.left,
						parentRect.centerY(), linePaint);
				Paint headPaint = new Paint();
				headPaint.setColor(COLOR_LINKS);
				addDrawableArc(new RectF(parentRect.left
						- 4.0F, parentRect.centerY()
						- 8.0F, parentRect.left
						+ 4.0F, parentRect.centerY()
						+ 8.0F), 90, 180, true, headPaint);
				drawMembersArrows(motherParent, xGeneration + 1, dbManager);
			}
		}
	}

	private int drawMembersRect(Member member, int xLevels,
			int yLevelsPrevoius, FamilyDbSource dbManager, String format) {
		// Returns the next free row after this member's ancestors. The father's subtree starts at
		// yLevelsPrevoius and the mother's starts where the father's ended. For example, two
		// parents with no further ancestors take rows 0 and 1, and the call returns 2.
		int yLevelsLastChild = 0;
		if (xLevels < GENERATIONS_NUMBER_MAX) {
			boolean firstParent = true;
			Member fatherParent = member.getFather(context, dbManager);
			if (fatherParent != null) {
				yLevelsLastChild = drawMembersRect(fatherParent, xLevels + 1,
						yLevelsPrevoius, dbManager, format);
				firstParent = false;
			}
			Member motherParent = member.getMother(context, dbManager);
			if (motherParent != null) {
				yLevelsLastChild = drawMembersRect(motherParent, xLevels + 1,
						(firstParent ? yLevelsPrevoius : yLevelsLastChild),
						dbManager, format);
			}
		}
		// The member is passed the same row as the first row of its ancestors, after all of them
		// have been placed.
		drawMembersRectCore(member, xLevels, yLevelsPrevoius, format, false);
		// A member with no parents placed, or one at the last generation, uses a single row.
		if (yLevelsLastChild == 0)
			yLevelsLastChild = yLevelsPrevoius + 1;
		return yLevelsLastChild;
	}
}
