/*
 * Holds static state for the opened family: its name and path, a database source and cursor, and
 * header details gathered into a GedcomFileInfo. init replaces gedcomFileInfo, empties the name,
 * path and the last graph root index kept in GlobalDataState, and drops familyDbSource; it leaves
 * familyDbMembersCursor untouched.
 */
package com.fendelix.free;

import android.database.Cursor;

import java.util.List;

public class GlobalData {
	public static GedcomFileInfo gedcomFileInfo = new GedcomFileInfo();
	static String familyPath;
	static String familyName;

	static FamilyDbSource familyDbSource = null;
	static Cursor familyDbMembersCursor = null;
	String note = "";

	public static void init() {
		gedcomFileInfo = new GedcomFileInfo();
		familyName = "";
		familyPath = "";
		GlobalDataState.lastGraphRootMemberIndex = "";
		familyDbSource = null;
	}

	/**
	 * Contain the information from the file header "0 HEAD" line.
	 */
	static class GedcomFileInfo {
		String copyright = "";
		String language = "";
		String note = "";

		public String getLanguage() {
			return language;
		}

		public String getCopyright() {
			return copyright;
		}

		public String getNote() {
			return note;
		}

		/**
		 * Starts from the note line's own text, then appends each non-empty sub-line, adding a
		 * newline first unless it is a CONC line; for example "A" with a CONT "B" then a CONC "C"
		 * gives "A\nBC". The note stays unchanged when no note line is found.
		 */
		public void setNote(List<GedcomFileParser.LineInfo> zNoteLineInfo) {
			GedcomFileParser.LineInfo noteLine = Member.getInfo(zNoteLineInfo,
					GedcomFileParser.LineType.LINE_INFO_NOTE);
			if (noteLine != null) {
				note = noteLine.getInfo();
				for (GedcomFileParser.LineInfo lineInfo : noteLine
						.getSubLineInfos()) {
					String infoString = Member.getInfoString(lineInfo);
					if (infoString != null && (infoString.length() != 0)) {
						if (lineInfo.getLineType() != GedcomFileParser.LineType.LINE_INFO_CONC) {
							note = note + "\n";
						}
						note = note + infoString;
					}
				}
			}
		}

		public void setCopyright(List<GedcomFileParser.LineInfo> zCopyright) {
			GedcomFileParser.LineInfo copyrightLine = Member.getInfo(
					zCopyright, GedcomFileParser.LineType.LINE_INFO_COPYRIGHT);
			if (copyrightLine != null) {
				copyright = copyrightLine.getInfo();
			}
		}

		public void setLanguage(List<GedcomFileParser.LineInfo> zLanguage) {
			GedcomFileParser.LineInfo language = Member.getInfo(zLanguage,
					GedcomFileParser.LineType.LINE_INFO_LANGUAGE);
			if (language != null) {
				this.language = language.getInfo();
			}
		}

	}
}
