/*
 * Imports a GEDCOM-style genealogy text file into the database behind GlobalData.familyDbSource.
 * parseLine turns each text line into a LineInfo holding its level, tag type and value, and
 * parseFile rebuilds the record tree with a stack keyed on level. Individual and family records
 * are stored only when the next record of their kind starts or the file ends. NOTE and OBJE
 * records are stored as soon as their block closes. Everything runs in one transaction, committed
 * after a last pass sets each child's parents; a CHAR line after HEAD rolls it back and restarts
 * with another charset.
 */
package com.fendelix.free;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class GedcomFileParser {

	/**
	 * Upper bound on the number of Member objects kept in parseFile's id map. Once it is reached,
	 * later individuals are still stored in the database but are no longer cached.
	 */
	static final int MEMBERS_CACHE_SIZE = 10000;
	
	/**
	 * One parsed line plus the lines nested under it. parseFile fills subLineInfos, so a top-level
	 * record's LineInfo becomes the root of its own small tree.
	 */
	public static class LineInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Tag kind set by parseLine. Read it through getLineType so that an unset type counts as
		 * LINE_UNKNOWN; some methods below read the field directly.
		 */
		LineType type = null;
		
		String info = null;
		/**
		 * Only set for NOTE records: the text that follows "NOTE " on the record line itself.
		 */
		String extraInfo = null;
		
		/**
		 * Level number at the start of the line. A higher level makes the line a child of the
		 * nearest earlier line with a lower level.
		 */
		int index = 0;

		/**
		 * Direct children only, in file order; lines with unknown tags are never added here.
		 */
		List<LineInfo> subLineInfos = new ArrayList<GedcomFileParser.LineInfo>();

		public int getIndex() {
			return index;
		}
		
		public void setIndex(int index) {
			this.index = index;
		}
		
		public GedcomFileParser.LineType getLineType() {
			return type != null ? type : LineType.LINE_UNKNOWN;			
		}

		public void setLineType(GedcomFileParser.LineType lineType) {
			this.type = lineType;
		}
		
		/**
		 * Returns "" rather than null, so callers such as the id helpers can call length() and
		 * trim() without a null check.
		 */
		public String getInfo() {
			return info != null ? info : "";
		}
		
		public String getExtraInfo() {
			return extraInfo != null ? extraInfo : "";
		}

		public void setInfo(String info) {
			this.info = info;
		}

		public void setExtraInfo(String info) {
			this.extraInfo = info;
		}
		
		public void addSubLineInfo(LineInfo lineInfo) {
			this.subLineInfos.add(lineInfo);
		}
		
		public List<LineInfo> getSubLineInfos() {
			return this.subLineInfos;
		}	
		
	}

	enum LineType {
		
		LINE_RECORD_INDIVIDUAL,
		LINE_RECORD_FAMILY,
		LINE_RECORD_OBJECT,
		LINE_RECORD_HEAD,
		LINE_RECORD_NOTE,
		LINE_INFO_NAME,
		LINE_INFO_SEX,
		LINE_INFO_BIRTH,
		LINE_INFO_DEATH,
		LINE_INFO_DATE,
		LINE_INFO_TYPE,
		LINE_INFO_PLACE,
		LINE_INFO_HUSBAND,
		LINE_INFO_WIFE,
		LINE_INFO_CHILD,
		LINE_INFO_MARRY,
		LINE_INFO_ENGAG,
		LINE_INFO_DIVORCE,
		LINE_INFO_EVENT,
		LINE_INFO_RESIDENCE,
		LINE_INFO_PHONE,
		LINE_INFO_EMAIL,
		LINE_INFO_ADDRESS,
		LINE_INFO_ADR,
		LINE_INFO_CITY,
		LINE_INFO_COUNTRY,
		LINE_INFO_EDUCATION,
		LINE_INFO_OCCUPATION,
		LINE_INFO_GRAD,
		LINE_INFO_TITLE,
		LINE_INFO_CAUSE,
		LINE_INFO_RETI,
		LINE_INFO_NATI,
		LINE_INFO_OBJECT,
		LINE_INFO_FILE,
		LINE_INFO_NOTE,
		LINE_INFO_CONT,
		LINE_INFO_CONC,
		LINE_INFO_COPYRIGHT,
		LINE_INFO_LANGUAGE,
		LINE_INFO_CHARSET,
		LINE_INFO_RELIGION,
		LINE_INFO_CHRIS,
		LINE_INFO_BAPTISM,
		LINE_INFO_BAPTISM_LDS,
		LINE_INFO_CHRIS_ADULT,
		LINE_INFO_BLESSING,
		LINE_INFO_ENDOWMENT,
		LINE_INFO_SEALING,
		LINE_INFO_BARM,
		LINE_INFO_BASM,
		LINE_INFO_BURIED,
		LINE_INFO_CENSUS,
		LINE_INFO_PROPERTY,
		LINE_INFO_MAP,
		LINE_INFO_LATITUDE,
		LINE_INFO_LONGITUDE,
		LINE_INFO_FACEBOOK,
		LINE_UNKNOWN		
		
	}
	
	/**
	 * Finds the first NAME line one level below indexParent after position start. Unlike
	 * getLineInfo, the scan does not stop at the end of the parent's block. With no NAME child it
	 * can therefore return a NAME line from a later block at the same depth, or null if none
	 * follows.
	 */
	static LineInfo getLineNameInfo(List<LineInfo> linesInfo, int start, int indexParent) {
		LineInfo retValue = null;
		LineInfo tmpLineInfo = null;
		
		for (int counter = start + 1; counter < linesInfo.size(); counter ++) {
			tmpLineInfo = linesInfo.get(counter);
			if (tmpLineInfo.getIndex() == indexParent + 1 && tmpLineInfo.getLineType() == LineType.LINE_INFO_NAME) {
				retValue = tmpLineInfo;
				break; 
			} 
			
		}
		return retValue;
	}
	
	/**
	 Returns the first line after start in linesInfo that:
		1) is a direct child of the parent, i.e. has index indexParent + 1
		2) has the given type
	 The search stops at the end of the parent's block.
	 */ 	
	static LineInfo getLineInfo(List<LineInfo> linesInfo, int start, int indexParent, LineType type) {
		LineInfo retValue = null;
		LineInfo lineInfo = null;				
		
		// Starting at start + 1 lets a caller pass -1 to scan a whole sub-line list, as
		// addMemberInfo does.
		for (int counter = start + 1; counter < linesInfo.size(); counter++) {
			lineInfo = linesInfo.get(counter);
			if (lineInfo.getIndex() < indexParent + 1) {
				break;
			}
			
			if (lineInfo.getIndex() == indexParent + 1 && lineInfo.getLineType() == type) {
				retValue = lineInfo;
				break;
			}
				
		}
		return retValue;
	}

	/**
	 Returns the first NAME sub-line of the given record, or an empty string.
	 */
	static String getFirstNamePro(LineInfo lineInfo) {
		
		// For "1 NAME John /Smith/" the result is "John /Smith/"; any later NAME lines are
		// ignored.
		String name = "";		
		
		for (LineInfo subLineInfo: lineInfo.getSubLineInfos()) {
			if (subLineInfo.getLineType() == LineType.LINE_INFO_NAME) {				
				name = subLineInfo.getInfo();
				break;
			}
		}
		return name;
	}

	/**
	 * Raw, untrimmed value of the first SEX child, or "" if there is none. addMember compares it
	 * with "M" and "F", ignoring case.
	 */
	static String getSexPro(LineInfo lineInfo) {		
		
		String sex = "";		
		
		for (LineInfo subLineInfo: lineInfo.getSubLineInfos()) {
			if (subLineInfo.getLineType() == LineType.LINE_INFO_SEX) {				
				sex = subLineInfo.getInfo();
				break;
			}
		}
		return sex;
	}

	static String getFamilyHusbandId(LineInfo lineInfo) {
		String id = "";		
		
		for (LineInfo subLineInfo: lineInfo.getSubLineInfos()) {
			if (subLineInfo.getLineType() == LineType.LINE_INFO_HUSBAND) {				
				id = subLineInfo.getInfo();
				if (id.length() >= 3) {
					//	remove @ at the beginning and the end
					id = id.substring(1, id.length() - 1);					
				}
				break;
			}
		}
		return id;
	}
	
	static String extractIdFromRef(String ref){
		String id = ref.trim();
		if (id.length() >= 3) {
			//	remove @ at the beginning and the end
			id = id.substring(1, id.length() - 1);					
		}
		return id;
	}
	
	/**
	 * One id per CHIL child, in file order. Duplicates are kept, and a family without children
	 * gives an empty list.
	 */
	static List<String> getFamilyChildIds(LineInfo lineInfo) {
		List<String> childIds = new ArrayList<String>();
		String id = "";		
		
		for (LineInfo subLineInfo: lineInfo.getSubLineInfos()) {
			if (subLineInfo.getLineType() == LineType.LINE_INFO_CHILD) {				
				id = subLineInfo.getInfo();
				id = extractIdFromRef(id);				
				childIds.add(id);
			}
		}
		return childIds;
	}

	/**
	 * Same as getFamilyHusbandId, but reads the first WIFE child.
	 */
	static String getFamilyWifeId(LineInfo lineInfo) {
		String id = "";		
		
		for (LineInfo subLineInfo: lineInfo.getSubLineInfos()) {
			if (subLineInfo.getLineType() == LineType.LINE_INFO_WIFE) {				
				id = subLineInfo.getInfo();
				if (id.length() >= 3) {
					//	remove @ at the beginning and the end
					id = id.substring(1, id.length() - 1);					
				}
				break;
			}
		}
		return id;
	}
	
	/**
	 * Writes the family's own note and event rows for the couple identified by the two ids. It is
	 * called once per family record, right after insertFamily.
	 */
	private static void addFamilyInfos(String idHusband, String idWife, LineInfo lastLineInfo) {
		Event event;
		
		// All direct NOTE children are joined into one text and stored as a single row.
		String note = extractNote(lastLineInfo.subLineInfos);
		if (!Utilities.isEmpty(note)) {
			// the family note is stored with the marriage type
			GlobalData.familyDbSource.insertFamilyInfo(270, idHusband, idWife, "", "", note,
					false, -1L);			
		}
        
        // Each direct sub-line is tried as an event. Tags that have no code in getEventType, such
        // as HUSB, WIFE and CHIL, give null and are skipped.
        for (LineInfo info : lastLineInfo.subLineInfos) {
        	event = convertToEventPro(info);
        	if (event != null) 
        		GlobalData.familyDbSource.insertFamilyInfo(event.type, idHusband, idWife, event.date, event.place, event.note,
        		false, -1L);
        	
        }	
	}

	static Member processIndividual(LineInfo lineInfo) {
		Member personalInfo = new Member(getFirstNamePro(lineInfo));
        personalInfo.setId(lineInfo.getInfo());

        return personalInfo;
		
	}
	
	/**
	 * Probes the file with checkCharset: the empty name first, then UTF-16, UTF-16LE and UTF-16BE
	 * in that order. It returns the first name under which the opening lines start with level
	 * numbers, or "" if none passes.
	 */
	static String detectChartset(String filePath) {
		String charset = "";
		if (checkCharset(filePath, "")) 
			charset = "";
		else {	
			if (checkCharset(filePath, "UTF-16"))
				charset = "UTF-16";
			else if (checkCharset(filePath, "UTF-16LE"))
				charset = "UTF-16LE";
			else if (checkCharset(filePath, "UTF-16BE"))
				charset = "UTF-16BE";
		}
		return charset;
	}
	
	/**
	 * Returns null when the file cannot be opened. When the charset name is rejected with
	 * UnsupportedEncodingException, the stream is wrapped with the platform default charset
	 * instead.
	 */
	static InputStreamReader createInputStreamReaser(String filePath, String charset) {
		InputStreamReader inputStreamReader = null;
		FileInputStream fileInputStream = null;
		
		try {
			fileInputStream = new FileInputStream(filePath);
		}  
		catch (FileNotFoundException e) {			
			return inputStreamReader;
		}
		try {
			inputStreamReader = new InputStreamReader(fileInputStream, charset);
		} catch (UnsupportedEncodingException e) {
			inputStreamReader = new InputStreamReader(fileInputStream);
		}
		return inputStreamReader;
	}
	
	/**
	 * Maps event-like line types to the numeric info codes used by the database calls and by the
	 * Utilities.isMemberInfoRequire* checks. CHR and CHRA share one code, as do BAPM and BAPL. Any
	 * other type yields -1, which convertToEventPro treats as "not an event".
	 */
	public static int getEventType(GedcomFileParser.LineInfo lineInfo) {
		int retValue = -1;
		
		switch (lineInfo.type) {
			case LINE_INFO_BIRTH: 
				retValue = 60;
				break;
			case LINE_INFO_DEATH: 
				retValue = 70;
				break;
			
			case LINE_INFO_BURIED: 
				retValue = 80;
				break;
				
			case LINE_INFO_OCCUPATION: 
				retValue = 220;
				break;			
			case LINE_INFO_GRAD: 
				retValue = 210;
				break;
			case LINE_INFO_TITLE: 
				retValue = 170;
				break;
			case LINE_INFO_RETI: 
				retValue = 230;
				break;
			case LINE_INFO_NATI: 
				retValue = 180;
				break;
			
			case LINE_INFO_RELIGION: 
				retValue = 90;
				break;
			case LINE_INFO_CHRIS: 
			case LINE_INFO_CHRIS_ADULT: 
				retValue = 100;
				break;
			case LINE_INFO_BAPTISM: 
			case LINE_INFO_BAPTISM_LDS:
				retValue = 110;
				break;
			case LINE_INFO_BLESSING: 
				retValue = 120;
				break;
			case LINE_INFO_ENDOWMENT: 
				retValue = 130;
				break;
			case LINE_INFO_SEALING: 
				retValue = 140;
				break;
			case LINE_INFO_BARM: 
				retValue = 150;
				break;
			case LINE_INFO_BASM: 
				retValue = 160;
				break;
			
			case LINE_INFO_EDUCATION: 
				retValue = 200;
				break;
			case LINE_INFO_RESIDENCE: 
				retValue = 190;
				break;
			case LINE_INFO_PHONE: 
				retValue = 193;
				break;
			case LINE_INFO_EMAIL:
				retValue = 196;
				break;
				
			case LINE_INFO_NOTE: 
				retValue = 250;
				break;
			case LINE_INFO_MARRY: 
				retValue = 270;
				break;
			case LINE_INFO_ENGAG: 
				retValue = 260;
				break;
			case LINE_INFO_DIVORCE: 
				retValue = 280;
				break;
			case LINE_INFO_CENSUS: 
				retValue = 290;
				break;
			case LINE_INFO_PROPERTY: 
				retValue = 300;
				break;
			case LINE_INFO_EVENT: 
				retValue = 240;
				break;
			case LINE_INFO_FACEBOOK: 
				retValue = 310;
				break;
			default:
				break;		
		}
		return retValue;
	}	
	
	/**
	 * Turns one event-like line and its children into an Event, or returns null for null input or
	 * a type with no code. Date and place go into their own fields only when Utilities says the
	 * type needs them; otherwise they are appended to the note. Notes and CAUS text under the
	 * event are appended last.
	 */
	public static Event convertToEventPro(GedcomFileParser.LineInfo lineInfo) {
		Event event = new Event();
		
    	if (lineInfo == null) {
    		event = null;
    	}
    	else {
    		int eventType = getEventType(lineInfo);
    		if (eventType == -1)
    			event = null;
    		else {
    			event.type = eventType;
    			
    			// for EVEN the TYPE becomes the note, unless it is "EVEN" itself
    			if (lineInfo.type == LineType.LINE_INFO_EVENT) {
    				// For "1 EVEN" with "2 TYPE Graduation party", the TYPE text becomes the note;
    				// a TYPE of "EVEN" itself is ignored.
    				GedcomFileParser.LineInfo eventLineInfo = Member.getInfo(lineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_TYPE);
    				if (eventLineInfo != null) {
    					String noteInfo = eventLineInfo.getInfo();
    					if (!noteInfo.trim().equalsIgnoreCase("EVEN"))
    						event.note = noteInfo;    						
    				}
    			}
    			
		        // Residence lines are left out here because their info is filled from the place
		        // text further down.
		        if (Utilities.isMemberInfoRequireInfo(eventType, false) &&
		        		lineInfo.type != LineType.LINE_INFO_RESIDENCE) {
		        	// A NOTE line's info is rebuilt together with its CONC and CONT continuations,
		        	// instead of taking only its first line.
		        	if (lineInfo.type == LineType.LINE_INFO_NOTE) {
		        		event.info = extractNote(lineInfo);
		        	}
		        	else 
		        		event.info = lineInfo.info;	        	
		        } 
		        
				String strDate = "";
				// Only the first DATE child is used.
				LineInfo eventLineInfo = Member.getInfo(lineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_DATE);
				if (eventLineInfo != null)
					strDate = eventLineInfo.getInfo();

				if (Utilities.isMemberInfoRequireDate(eventType))
					event.date = strDate;
				else {
					// types without a date field keep the date in the note
					event.note = Utilities.appendLine(event.note, strDate, 1);
				}
				
				String strPlace = "";
				eventLineInfo = Member.getInfo(lineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_PLACE);
				if (eventLineInfo != null) 
					strPlace = eventLineInfo.getInfo();			
				
				// The place text is built from the PLAC value, then the formatted ADDR block of
				// the event, then the MAP coordinates found under the PLAC line. Each part is
				// added with Utilities.appendLine.
				strPlace = Utilities.appendLine(strPlace, extractAddress(Member.getInfo(lineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_ADDRESS)), 1);
				// eventLineInfo now holds the PLAC line or null, so coordinates are only taken
				// from a MAP nested under PLAC; extractMap returns "" for null.
				strPlace = Utilities.appendLine(strPlace, extractMap(eventLineInfo), 1);
				
				if (Utilities.isMemberInfoRequirePlace(eventType))
					event.place = strPlace;
				else {
					// When the type has no place field, a residence takes the whole place and
					// address text as its info. Type 250 (NOTE) drops the text, and all other
					// types append it to the note.
					if (lineInfo.type == LineType.LINE_INFO_RESIDENCE)
						event.info = strPlace;
					else if (eventType != 250)
						event.note = Utilities.appendLine(event.note, strPlace, 1);
				}
				
				// Notes nested under the event are added after any date or place text already in
				// the note.
				event.note = Utilities.appendLine(event.note, extractNote(lineInfo.subLineInfos), 1);
				
        		LineInfo causeLineInfo = Member.getInfo(lineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_CAUSE);
        		if (causeLineInfo != null)
        			event.note =  Utilities.appendLine(event.note, causeLineInfo.info , 1);
    		}    		    		
    	}
    	
    	return event;
	}
	
	 /**
	  * Returns (date, place) from the DATE and PLAC children of the first line of the given type,
	  * e.g. ("1 JAN 1900", "Paris") for a BIRT block. A missing part is "", and a missing event
	  * gives ("", "").
	  */
	 public static Pair<String, String> parseEventDetails(List<LineInfo> lineInfos, LineType type) {
		String strDate = new String("");
		String strPlace = new String("");
		Pair<String, String> retValue;
		
		LineInfo eventLineInfo = Member.getInfo(lineInfos, type);    		
		if (eventLineInfo == null)
			retValue = new Pair<String, String>("", "");
		else {
			eventLineInfo = Member.getInfo(eventLineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_DATE);
			if (eventLineInfo != null) 
						strDate = eventLineInfo.getInfo();			
			
			// The lookup is repeated because eventLineInfo was reused for the DATE line above.
			eventLineInfo = Member.getInfo(lineInfos, type); 
			eventLineInfo = Member.getInfo(eventLineInfo.subLineInfos, GedcomFileParser.LineType.LINE_INFO_PLACE);
			if (eventLineInfo != null) 
					strPlace  = eventLineInfo.getInfo(); 
			
			retValue = new Pair<String, String>(strDate, strPlace);
		}			
			
		return retValue;
		
	 }
	
	/**
	 * Keeps, in order, the lines whose type Utilities.isInfoTypeEvent accepts.
	 * extractIndividualFilesAll uses it to find objects attached to an individual's events.
	 */
	public static List<LineInfo> getInfosEvents(List<LineInfo> infos) {
		List<LineInfo> subInfos = new ArrayList<GedcomFileParser.LineInfo>();		
		
		for (LineInfo info: infos) {
			if (Utilities.isInfoTypeEvent(info.getLineType()))
				subInfos.add(info);
		}
		return subInfos;
	}	
	
	/**
	 * Filters on one exact type, keeping file order; returns an empty list when nothing matches.
	 */
	public static List<LineInfo> getInfos(List<LineInfo> infos, GedcomFileParser.LineType infoType) {
		List<LineInfo> subInfos = new ArrayList<GedcomFileParser.LineInfo>();		
		
		for (LineInfo info: infos) {
			if (info.getLineType() == infoType)
				subInfos.add(info);
		}
		return subInfos;
	}	
	
	/**
	 * Builds "[lat,long]" from the LATI and LONG children of the MAP child under a PLAC line, e.g.
	 * "[N48.85,E2.35]". It returns "" if the place, the MAP line or either coordinate is missing.
	 */
	static String extractMap(LineInfo infoPlace) {
		String map = "";
		if (infoPlace == null) return map;
		LineInfo infoMap = Member.getInfo(infoPlace.subLineInfos, GedcomFileParser.LineType.LINE_INFO_MAP);
		if (infoMap == null) return map;
		LineInfo infoLati = Member.getInfo(infoMap.subLineInfos, GedcomFileParser.LineType.LINE_INFO_LATITUDE);
		LineInfo infoLong = Member.getInfo(infoMap.subLineInfos, GedcomFileParser.LineType.LINE_INFO_LONGITUDE);
		if (infoLati != null && infoLong != null)
			map = "[" + infoLati.info + "," + infoLong.info + "]";
		
		return map;
	}
	
	/**
	 * Formats an ADDR line as text. It adds its own value, then every CONT line, then every
	 * ADR1/ADR2/ADR3 line, then the first CITY and the first CTRY, each with Utilities.appendLine.
	 * The order is fixed by kind, not by file order.
	 */
	static String extractAddress(LineInfo info) {
		String retValue = "";
		if (info == null) return retValue;
		retValue = Utilities.appendLine(retValue, info.getInfo(), 1);
		for (LineInfo infoSub : info.subLineInfos)
			if (infoSub.getLineType() == LineType.LINE_INFO_CONT)
				retValue = Utilities.appendLine(retValue, infoSub.getInfo(), 1);
		for (LineInfo infoSub : info.subLineInfos)
			if (infoSub.getLineType() == LineType.LINE_INFO_ADR)
				retValue = Utilities.appendLine(retValue, infoSub.getInfo(), 1);
		
		LineInfo infoCity = Member.getInfo(info.subLineInfos, GedcomFileParser.LineType.LINE_INFO_CITY);
		if (infoCity != null)
			retValue = Utilities.appendLine(retValue, infoCity.getInfo(), 1);
		
		LineInfo infoCountry = Member.getInfo(info.subLineInfos, GedcomFileParser.LineType.LINE_INFO_COUNTRY);
		if (infoCountry != null)
			retValue = Utilities.appendLine(retValue, infoCountry.getInfo(), 1);
		
        return retValue;
	}
	
	/**
	 * Concatenates the values of all FILE children with no separator; parseFile uses it for
	 * standalone object records.
	 */
	static String extractObjectFile(LineInfo info) {
		String retValue = "";
		if (info == null) return retValue;
		
		for (LineInfo infoSub : info.subLineInfos) 
			if (infoSub.getLineType() == LineType.LINE_INFO_FILE)
				retValue += infoSub.getInfo();

		return retValue;
	}
	
	/**
	 * Rebuilds note text. A NOTE line starts from its value, and a NOTE record starts from its
	 * extraInfo, because its info holds the id; any other line starts from "". CONC text is
	 * appended directly, so "1 NOTE Hel" with "2 CONC lo" gives "Hello". CONT text is added with
	 * Utilities.appendLineFull.
	 */
	static String extractNote(LineInfo info) {
		String retValue = "";
		if (info == null) return retValue;
		if (info.getLineType() == LineType.LINE_INFO_NOTE)
			retValue = info.getInfo();
		else if (info.getLineType() == LineType.LINE_RECORD_NOTE)
			retValue = info.getExtraInfo();
		
		for (LineInfo infoSub : info.subLineInfos) 
			if (infoSub.getLineType() == LineType.LINE_INFO_CONC)
				retValue += infoSub.getInfo();
			else if (infoSub.getLineType() == LineType.LINE_INFO_CONT)
				retValue = Utilities.appendLineFull(retValue, infoSub.getInfo(), 1, true);
		
		return retValue;
	}
	
	/**
	 * get all Note types of info as note  
	 */
	static String extractNote(List<LineInfo> infos) {
		// Only lines of type LINE_INFO_NOTE are joined, each rebuilt by the single-line overload
		// and added with Utilities.appendLine(..., 2).
		String retValue = "";
		for (LineInfo info : GedcomFileParser.getInfos(infos, LineType.LINE_INFO_NOTE)) 
		    if (info != null) {
		    	retValue = Utilities.appendLine(retValue, extractNote(info), 2);
		    }
		
		return retValue;
	}	
	
	
	/**
	 * Used only to scale the progress byte estimate in parseFile. The comparison ignores case.
	 */
	static boolean isTwoByteEncoding(String encoding) {
		return (encoding.equalsIgnoreCase("UTF-16") || 
				encoding.equalsIgnoreCase("UTF-16LE") || 
				encoding.equalsIgnoreCase("UTF-16BE"));
	}	
	
	/**
	 * Returns (number of members stored, encoding). When the encoding argument is "", the encoding
	 * the reader actually used is returned instead. byPassUTF8 set to true disables the
	 * CHAR-triggered restart. surNameFisrtMemberMap is only passed on to insertMemberNew.
	 */
	static Pair<Integer, String> parseFile(String name, String encoding, Handler handler, 
			boolean byPassUTF8, boolean surNameFisrtMemberMap) {
		Log.e("FendeLix", "parseFile encoding='" + encoding + "'");
		int membersCount = 0;
		String encodingActual = "";
		
		// start a transaction
		GlobalData.familyDbSource.database.beginTransaction();

		Map<String, Member> members = new HashMap<String, Member>();
		LineInfo fileInfo = null;
		
    	// A file that cannot be opened ends the transaction without marking it successful and
    	// reports zero members.
    	InputStreamReader inputStreamReader = GedcomFileParser.createInputStreamReaser(name, encoding);
    	if (inputStreamReader == null) {
    		GlobalData.familyDbSource.database.endTransaction();
    		return new Pair<Integer, String>(0, "UTF8");
    	}
    	try
        { 
        	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);            	
        	Stack<LineInfo> stack = new Stack<LineInfo>();	           	
        	LineInfo lineInfo = null;
        	String line = null;
        	File file = new File(name);
        	// fileSize is the byte length on disk, while the loop estimates bytes from character
        	// counts, so the percent is clamped at 100 below.
        	long fileSize = file.length();
        	long fileRead = 0;
        	int percentLast = 0;
        	int percentCurrent;
        	boolean twoByteEncoding = GedcomFileParser.isTwoByteEncoding(encoding);
        	
        	try {            	    	
        	    	line = bufferedReader.readLine();
        	    	
            		LineInfo previousFamilyLineInfo = null;
            		LineInfo previousIndividualLineInfo = null;
            		Member previousIndividual = null;
            		   
            		LineInfo lastPoped = null;
            		while (line != null) {                        
        	            lineInfo = parseLine(line);
        	            
                        // the + 2 for \r\n and *2 for utf-16
                        long increamental = line.length() + 2;
                        if (twoByteEncoding)
                        	increamental *= 2;
                        fileRead += increamental;
                        // With fileSize 1000 and 8 estimated bytes read, 8/1000*100 = 0.8
                        // truncates to 0. A message (arg1 13, arg2 the percent) is sent only when
                        // the whole percent rises, so at most 100 are sent.
                        percentCurrent = (int)((float)fileRead / fileSize * 100);
                        if (percentCurrent > 100)
                          	percentCurrent = 100;
                    	if (percentCurrent > percentLast && handler != null) {
                    		percentLast = percentCurrent;
                    		// raise an event to update progress
                            Message message = new Message();
                            message.arg1 = 13;
                            message.arg2 = percentCurrent;
                            handler.sendMessage(message);
                    	}            	            	
               	            
        	            // Lines rejected by parseLine are skipped entirely and do not close any
        	            // open block.
        	            if (lineInfo != null) {
        	            	lastPoped = null;
        	            	// Pops every open line at the same or a deeper level, so the top of
        	            	// the stack becomes the new line's parent. With levels 0, 1 and 2
        	            	// open, a new level-1 line pops 2 and 1 and attaches to the level-0
        	            	// record.
        	            	while (!stack.isEmpty() && lineInfo.getIndex() <= stack.lastElement().getIndex()) {
        		    	    	lastPoped = stack.pop();
        	            	}            	        
        	            	
        	            	// The last line popped is the shallowest one closed. At level 0 it
        	            	// means a whole top-level record has just ended, so a NOTE or OBJE
        	            	// record is complete and can be stored.
        	            	if (lastPoped != null && lastPoped.getIndex() == 0) {
        	            		if (lastPoped.getLineType() == LineType.LINE_RECORD_NOTE)
        	            			GlobalData.familyDbSource.insertNote(lastPoped.getInfo(),
        	            					extractNote(lastPoped), "REF");
        	            		else if (lastPoped.getLineType() == LineType.LINE_RECORD_OBJECT) {
        	            			GlobalData.familyDbSource.insertObject(lastPoped.getInfo(),
        	            					extractObjectFile(lastPoped));
        	            		}
        	            	}
        	            	            	            	            	 
        	            	// Unknown tags are not attached to a parent but are still pushed
        	            	// below. Their own sub-lines therefore attach to them and drop out of
        	            	// the record tree.
        	            	if (lineInfo.getLineType() != LineType.LINE_UNKNOWN) {            	            		
        	            		// An empty stack means every open line had the same or a deeper
        	            		// level. In a well-formed file this means a level-0 record.
        	            		if (stack.isEmpty()) {
        	            			// The previous individual is stored only now, because its
        	            			// LineInfo has just received its last sub-line.
        	            			if (lineInfo.getLineType() == LineType.LINE_RECORD_INDIVIDUAL) {
        	            				if (previousIndividual != null && previousIndividualLineInfo != null) {
        	            					membersCount = addMember(previousIndividualLineInfo, previousIndividual,
        	            							membersCount, surNameFisrtMemberMap);
        	            				}
        	            				
        	            				Member member = GedcomFileParser.processIndividual(lineInfo);
        	    						if (members.size() < MEMBERS_CACHE_SIZE) {            	            			
        	            					members.put(member.getId(), member);
        	            				}
        	            				previousIndividual = member;
        	            				previousIndividualLineInfo = lineInfo;            	            					
        	            			}
        	            			else if (lineInfo.getLineType() == LineType.LINE_RECORD_FAMILY) {
        	            				// The previous family is written now for the same reason:
        	            				// its block is complete.
        	            				if (previousFamilyLineInfo != null) {
        	            					String strId1 = GedcomFileParser.getFamilyHusbandId(previousFamilyLineInfo);
        	    	    		    		String strId2 = GedcomFileParser.getFamilyWifeId(previousFamilyLineInfo);
        	    	    		    		List<String> children = GedcomFileParser.getFamilyChildIds(previousFamilyLineInfo);
        	    	    		    		GlobalData.familyDbSource.insertFamily(strId1, strId2, children, "", false);
        	    	    		    		
            	    	    	    		GedcomFileParser.addFamilyInfos(strId1, strId2, previousFamilyLineInfo);

            	    	    	    		// the family objects are added after those already stored for the husband
                                	    List<String> objectsOld = GlobalData.familyDbSource.getMemberObjectsId(strId1);
                                	    // Numbering continues after the husband's existing
                                	    // objects. With 2 stored, the family's inline files get
                                	    // indexes 3, 4 and so on. The combined list is then
                                	    // written back with updateMemberPhoto.
                                	    List<String> objects = GedcomFileParser.extractIndividualFilesAll(previousFamilyLineInfo, strId1, objectsOld.size() + 1);
                            	    	for (String object: objects)
                            	    		objectsOld.add(object);
                            	    	
            	    					GlobalData.familyDbSource.updateMemberPhoto(strId1, false, "", Utilities.listToString(objectsOld));
        	            				}
        	            				previousFamilyLineInfo = lineInfo;
        	            			}	
        	            			else if (lineInfo.getLineType() == LineType.LINE_RECORD_HEAD) {
        	            				fileInfo = lineInfo;
        	            			}
        	            		}
        	            		else {
    	            		    	// add this line to the lines of its parent
    	            		    	stack.lastElement().addSubLineInfo(lineInfo);
    	            		    	
    	            		    	// After HEAD has been seen, a CHAR value of ANSI or ANSEL
    	            		    	// (trimmed), or exactly UTF-8 (ignoring case), abandons this
    	            		    	// pass. The transaction ends without success, so what was
    	            		    	// written is rolled back. Parsing restarts with windows-1252
    	            		    	// or UTF-8 and byPassUTF8 set, so the restarted pass cannot
    	            		    	// restart again. Any other CHAR value keeps the current
    	            		    	// encoding.
    	            		    	if (!byPassUTF8 
    	            		    			&& fileInfo != null
    	            		    			&& lineInfo.getLineType() == LineType.LINE_INFO_CHARSET) {
    	            		    		String strEncoding = lineInfo.getInfo();
    	            		    		if (strEncoding.trim().equalsIgnoreCase("ANSI") || strEncoding.trim().equalsIgnoreCase("ANSEL")) {
                                            GlobalData.familyDbSource.database.endTransaction();

    	            		    			return parseFile(name, "windows-1252", handler, true, surNameFisrtMemberMap);        	            		    			
    	            		    		}
    	            		    		else if (strEncoding.equalsIgnoreCase("UTF-8"))	{
                                            GlobalData.familyDbSource.database.endTransaction();
                                            
                                            return parseFile(name, "UTF-8", handler, true, surNameFisrtMemberMap);        	            		    			
    	            		    		}
    	            		    	}            		    	
        	            		}
        	            		
        	            	}
        	            	
        	            	stack.push(lineInfo);
        	            }
        	            
        	            line = bufferedReader.readLine();            	
        	    	} 
            			
    	    		// The last individual and family never met a following record, so they are
    	    		// flushed here with the same steps used inside the loop.
    	    		if (previousIndividual != null && previousIndividualLineInfo != null) {
    	    			membersCount = addMember(previousIndividualLineInfo, previousIndividual, membersCount,
    	    					surNameFisrtMemberMap);
    	    		}     
    	    		
    	    		if (previousFamilyLineInfo != null) {
    	    			// add the family of the last record
	    	    		String strId1 = GedcomFileParser.getFamilyHusbandId(previousFamilyLineInfo);
	    	    		String strId2 = GedcomFileParser.getFamilyWifeId(previousFamilyLineInfo);
	    	    		List<String> children = GedcomFileParser.getFamilyChildIds(previousFamilyLineInfo);
	    	    		GlobalData.familyDbSource.insertFamily(strId1, strId2, children, "", false);
	    	    	    
    	    	    	GedcomFileParser.addFamilyInfos(strId1, strId2, previousFamilyLineInfo);

                	    List<String>  objectsOld = GlobalData.familyDbSource.getMemberObjectsId(strId1);
        	    	    List<String>  objects = extractIndividualFilesAll(previousFamilyLineInfo, strId1, objectsOld.size() + 1);      
        	    	    for (String object: objects)
        	    	    	objectsOld.add(object);
    	    	    	
    	    	    	GlobalData.familyDbSource.updateMemberPhoto(strId1, false, "", Utilities.listToString(objectsOld));
    	    		}
    	    		
    	    		// Header NOTE, COPR and LANG data go to GlobalData.gedcomFileInfo only after
    	    		// the full read. The setters receive the HEAD record's direct sub-lines.
    	    		if (fileInfo != null) {
                		GlobalData.gedcomFileInfo.setNote(fileInfo.subLineInfos);
            		    GlobalData.gedcomFileInfo.setCopyright(fileInfo.subLineInfos);
            		    GlobalData.gedcomFileInfo.setLanguage(fileInfo.subLineInfos);
    	    		}        	            	    		            	    		            	    		
        	    	
           	} catch (OutOfMemoryError e) {
        		// Errors are only logged. Rows written so far stay in the open transaction, and
        		// the parent linking and commit below still run.
        		Log.e("FendeLix", "Members is full!!");
        	} 
           	catch (Exception e) {
        		Log.e("FendeLix", "Uknown error!! " + e.toString());
        	}

       		try {
       	    	// Each child of a stored family is given that family's father and mother. This
       	    	// pass runs after all records are stored, because a family can name children whose
       	    	// individual records come later in the file.
       	    	Cursor families = GlobalData.familyDbSource.database.query("families", 
       	    			new String[]{"father", "mother", "children"}, 
       	    			"children <> ''", null, null, null, null);  
       	    	float familiesMax = families.getCount();
       	    	float familyCounter = 0;
       	    	int percentFamilyLast = 0;
       	    	// Progress for this pass is sent only when there are more than 1000 families and a
       	    	// handler, using message id 15.
       	    	boolean eventCondition = familiesMax > 1000;
       			eventCondition = eventCondition && handler != null;
       			families.moveToFirst();
       			while (!families.isAfterLast()) {            		
       				if (eventCondition) {
       					familyCounter++;
       					percentFamilyLast = GedcomFileParser.updateProgress(familiesMax, familyCounter, percentFamilyLast, handler, 15); 
       				}
       				String dad = families.getString(families.getColumnIndex("father"));
       				String mom = families.getString(families.getColumnIndex("mother"));
       				
       				List<String> children = Utilities.stringToList(families.getString(families.getColumnIndex("children")));
       				for (String child : children)
       					GlobalData.familyDbSource.updateMemberParents(child, dad, mom);
       				
       				families.moveToNext();
       			}
       			families.close();
       		} catch (OutOfMemoryError e) {
        		Log.e("FendeLix", "Families is full!!");
    		}
           	
    		// InputStreamReader.getEncoding returns null once the reader is closed, so the
    		// encoding is read before closing.
    		encodingActual = inputStreamReader.getEncoding();
    		Log.e("FendeLix", "Actual encoding: " + encodingActual);
    		bufferedReader.close();
    		
    		inputStreamReader.close();
        } 
        catch (FileNotFoundException e) {
        	// ignored, the import goes on with what was read
        }
        catch (IOException e) {
        	// ignored, the import goes on with what was read
        }  
        
        // Notes are linked inside the same transaction, after all notes and info rows have been
        // inserted.
        GlobalData.familyDbSource.linkNotesNew(handler);

        // Also reached after a caught read error or IOException, so whatever was imported up to
        // that point is committed.
        GlobalData.familyDbSource.database.setTransactionSuccessful();
        
        GlobalData.familyDbSource.database.endTransaction();

        // Only when no encoding was requested is the reader's own encoding reported back. The
        // "UTF8" name that getEncoding gives is normalised to "UTF-8".
        if (encoding.equals("")) {
        	encoding = encodingActual;
        	if (encoding.equalsIgnoreCase("UTF8"))
        		encoding = "UTF-8";
        }
                	        
		return new Pair<Integer, String>(membersCount, encoding);		
	}
	
	/**
	 * Computes the percent from the next 1-based position. With 2000 families, counter 19 gives
	 * (19+1)/2000*100 = 1, which exceeds a last value of 0 and sends one message with arg1
	 * messageId and arg2 1. The returned value becomes the caller's new last percent.
	 */
	static int updateProgress(float familiesCount, float familiesCounter, int percentFamilyLast, Handler handler, int messageId) {
		int percentFamilyCurrent = (int)((familiesCounter + 1)/ familiesCount * 100);
		if (percentFamilyCurrent > percentFamilyLast) {
			Message message = new Message();
		    message.arg1 = messageId;
		    message.arg2 = percentFamilyCurrent;
		    handler.sendMessage(message);
		}
		return percentFamilyCurrent;
	}
	
	/**
	 * Whole-token compare after trimming, ignoring case: " INDI" matches "INDI", but " INDI X"
	 * does not.
	 */
	static boolean checkToken(String line, String strRef) {
		String tmp = line.trim();
		return tmp.equalsIgnoreCase(strRef);
	}
	
	/**
	 * Matches when strRef is the whole trimmed text, or its first word followed by a space,
	 * ignoring case. "NOTE" and "NOTE text" match "NOTE"; "NOTES" does not.
	 */
	static boolean checkTokenExtra(String line, String strRef) {
		String tmp = line.trim();
		int len = strRef.length();
		if (tmp.length() == len)
			return tmp.toLowerCase().startsWith(strRef.toLowerCase());
		else
			return tmp.toLowerCase().startsWith(strRef.toLowerCase() + " ");
	}	
	
	/**
	 * Returns false when any of the first five lines read under the charset lacks an integer
	 * before its first space, or when reading throws. It returns true when they all pass, when the
	 * file has fewer lines, or when the file cannot be opened.
	 */
	static boolean checkCharset(String name, String checkEncoding) {
		boolean retValue = true;

		InputStreamReader inputStreamReader =  GedcomFileParser.createInputStreamReaser(name, checkEncoding);

    	if (inputStreamReader != null) {
        	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);            	
        	
        	String line = null;
        	
        	try {            	    	
        	    	line = bufferedReader.readLine();
        	    	int counter = 0;
        	    	
        	    	String tmp = ""; 
            		int indexSpace;
            		// the first lines must start with a level number
       	    		while (line != null) {
           				// A line without a space gives an empty prefix, which new Integer rejects
           				// with NumberFormatException, so the charset fails.
           				indexSpace = line.indexOf(' ');
           				if (indexSpace == -1)
           					indexSpace = 0;
                		tmp = line.substring(0, indexSpace);
                		try {
        	            	new Integer(tmp);
        	    		} catch (Exception e) {
        	    			return false;
        	    		}
        	    		line = bufferedReader.readLine();
                		counter++;
                		if (counter >= 5) break;
        	    	}
        	} catch (OutOfMemoryError e) {
        		return false;
        	} catch (Exception e) {
        		return false;
        	}
       	
       		try {                    	    
    	  		bufferedReader.close();
    	  		inputStreamReader.close();
        	} 
        	catch (Exception e) {
        		// closing errors do not change the result
        	}
    	}
    	
    	return retValue;
    	
	}
	
	/**
	 * Maps a tag name to its LineType, ignoring case. Several tags share one type: MARR, MARB,
	 * MARC, MARL and MARS map to LINE_INFO_MARRY; DIV and DIVF to LINE_INFO_DIVORCE; ADR1 to ADR3
	 * to LINE_INFO_ADR; FILE and _FILE to LINE_INFO_FILE. Any unlisted tag gives LINE_UNKNOWN.
	 */
	static LineType fieldNametoType(String nameField) {
    	
		LineType retValue  = LineType.LINE_UNKNOWN;
		
		if (nameField.equalsIgnoreCase("NAME"))	{				    	
			retValue = LineType.LINE_INFO_NAME;					
		}
		else if (nameField.equalsIgnoreCase("SEX"))	{
			retValue = LineType.LINE_INFO_SEX;					
		}
		else if (nameField.equalsIgnoreCase("BIRT")) {
			retValue = LineType.LINE_INFO_BIRTH;					
		}
		else if (nameField.equalsIgnoreCase("DEAT")) {
			retValue = LineType.LINE_INFO_DEATH;					
		}
		else if (nameField.equalsIgnoreCase("DATE")) {
			retValue = LineType.LINE_INFO_DATE;					
		}			        		
		else if (nameField.equalsIgnoreCase("TYPE")) {
			retValue = LineType.LINE_INFO_TYPE;					
		}	
		else if (nameField.equalsIgnoreCase("PLAC"))	{					    	
			retValue = LineType.LINE_INFO_PLACE;					
		}
		else if (nameField.equalsIgnoreCase("HUSB"))		{			    		
			retValue = LineType.LINE_INFO_HUSBAND;					
		}
		else if (nameField.equalsIgnoreCase("WIFE"))		{
			retValue = LineType.LINE_INFO_WIFE;					
		}
		else if (nameField.equalsIgnoreCase("CHIL"))		{
			retValue = LineType.LINE_INFO_CHILD;					
		}
		
		else if (nameField.equalsIgnoreCase("MARR") || nameField.equalsIgnoreCase("MARB") || nameField.equalsIgnoreCase("MARC") ||
				nameField.equalsIgnoreCase("MARL") || nameField.equalsIgnoreCase("MARS")) {
			retValue = LineType.LINE_INFO_MARRY;									
		}
		else if (nameField.equalsIgnoreCase("ENGA")) {
			retValue = LineType.LINE_INFO_ENGAG;					
		}
		else if (nameField.equalsIgnoreCase("DIV") || nameField.equalsIgnoreCase("DIVF")) {
			retValue = LineType.LINE_INFO_DIVORCE;									
		}
		
		else if (nameField.equalsIgnoreCase("EVEN")) {
			retValue = LineType.LINE_INFO_EVENT;																		
		}
		else if (nameField.equalsIgnoreCase("EDUC")) {
			retValue = LineType.LINE_INFO_EDUCATION;					
		}
		else if (nameField.equalsIgnoreCase("GRAD")) {
			retValue = LineType.LINE_INFO_GRAD;													
		}
		else if (nameField.equalsIgnoreCase("TITL")) {
			retValue = LineType.LINE_INFO_TITLE;												
		}
		else if (nameField.equalsIgnoreCase("CAUS")) {
			retValue = LineType.LINE_INFO_CAUSE;																		
		}
		else if (nameField.equalsIgnoreCase("RETI")) {
			retValue = LineType.LINE_INFO_RETI;									
		}
		else if (nameField.equalsIgnoreCase("NATI")) {
			retValue = LineType.LINE_INFO_NATI;									
		}
		else if (nameField.equalsIgnoreCase("OCCU")) {
			retValue = LineType.LINE_INFO_OCCUPATION;										
		}					
		
		else if (nameField.equalsIgnoreCase("OBJE")) {
			retValue = LineType.LINE_INFO_OBJECT;									
		}
		else if (nameField.equalsIgnoreCase("FILE") || nameField.equalsIgnoreCase("_FILE")) {
			retValue = LineType.LINE_INFO_FILE;									
		}		
		else if (nameField.equalsIgnoreCase("NOTE")) {
			retValue = LineType.LINE_INFO_NOTE;									
		}
		else if (nameField.equalsIgnoreCase("CONT")) {
			retValue = LineType.LINE_INFO_CONT;																		
		}	
		else if (nameField.equalsIgnoreCase("CONC")) {
			retValue = LineType.LINE_INFO_CONC;													
		}
		else if (nameField.equalsIgnoreCase("COPR")) {
			retValue = LineType.LINE_INFO_COPYRIGHT;												
		}
		else if (nameField.equalsIgnoreCase("LANG")) {
			retValue = LineType.LINE_INFO_LANGUAGE;						
		}		
		else if (nameField.equalsIgnoreCase("CHAR")) {
			retValue = LineType.LINE_INFO_CHARSET;									
		}

		else if (nameField.equalsIgnoreCase("BURI")) {
			retValue = LineType.LINE_INFO_BURIED;										
		}
		else if (nameField.equalsIgnoreCase("RELI")) {
			retValue = LineType.LINE_INFO_RELIGION;									
		}
		else if (nameField.equalsIgnoreCase("CHR")) {
			retValue = LineType.LINE_INFO_CHRIS;										
		}	
		else if (nameField.equalsIgnoreCase("BAPM") ) {
			retValue = LineType.LINE_INFO_BAPTISM;									
		}		
		else if (nameField.equalsIgnoreCase("BAPL") ) {
			retValue = LineType.LINE_INFO_BAPTISM_LDS;									
		}		
		else if (nameField.equalsIgnoreCase("CHRA") ) {
			retValue = LineType.LINE_INFO_CHRIS_ADULT;									
		}	
		else if (nameField.equalsIgnoreCase("BARM")) {
			retValue = LineType.LINE_INFO_BARM;																		
		}
		else if (nameField.equalsIgnoreCase("BASM")) {
			retValue = LineType.LINE_INFO_BASM;																		
		}
		else if (nameField.equalsIgnoreCase("BLES")) {
			retValue = LineType.LINE_INFO_BLESSING;																		
		}		
		else if (nameField.equalsIgnoreCase("ENDL")) {
			retValue = LineType.LINE_INFO_ENDOWMENT;																		
		}
		else if (nameField.equalsIgnoreCase("SLGC")) {
			retValue = LineType.LINE_INFO_SEALING;																		
		}
		
		else if (nameField.equalsIgnoreCase("RESI")) {
			retValue = LineType.LINE_INFO_RESIDENCE;					
		}
		else if (nameField.equalsIgnoreCase("PHON")) {
			retValue = LineType.LINE_INFO_PHONE;					
		}		
		else if (nameField.equalsIgnoreCase("EMAIL")) {
			retValue = LineType.LINE_INFO_EMAIL;					
		}			
		else if (nameField.equalsIgnoreCase("ADDR")) {
			retValue = LineType.LINE_INFO_ADDRESS;					
		}
		else if (nameField.equalsIgnoreCase("ADR1")) {
			retValue = LineType.LINE_INFO_ADR;					
		}
		else if (nameField.equalsIgnoreCase("ADR2")) {
			retValue = LineType.LINE_INFO_ADR;					
		}
		else if (nameField.equalsIgnoreCase("ADR3")) {
			retValue = LineType.LINE_INFO_ADR;					
		}						
		else if (nameField.equalsIgnoreCase("CITY")) {
			retValue = LineType.LINE_INFO_CITY;					
		}
		else if (nameField.equalsIgnoreCase("CTRY")) {
			retValue = LineType.LINE_INFO_COUNTRY;					
		}		
		else if (nameField.equalsIgnoreCase("CENS")) {
			retValue = LineType.LINE_INFO_CENSUS;					
		}
		else if (nameField.equalsIgnoreCase("PROP")) {
			retValue = LineType.LINE_INFO_PROPERTY;					
		}
		else if (nameField.equalsIgnoreCase("_FACEBOOK")) {
			retValue = LineType.LINE_INFO_FACEBOOK;					
		}	
		else if (nameField.equalsIgnoreCase("MAP")) {
			retValue = LineType.LINE_INFO_MAP;					
		}
		else if (nameField.equalsIgnoreCase("LATI")) {
			retValue = LineType.LINE_INFO_LATITUDE;					
		}
		else if (nameField.equalsIgnoreCase("LONG")) {
			retValue = LineType.LINE_INFO_LONGITUDE;					
		}
		
		return retValue;
	}	
    
	/**
     A line is constructed from 4 parts: indexOfLine spaceChar optionalAtSign dataOfLine
     */
    static LineInfo parseLine(String strLine) {
        LineInfo retValue = null;
        // Leading whitespace is dropped, so indented lines parse the same. A line needs a space
        // and at least one character after it; otherwise null is returned and parseFile skips the
        // line.
        strLine = Utilities.ltrim(strLine);

        int indexFSpace = strLine.indexOf(' ');
        int indexSSpace;
        
        if (indexFSpace == -1)
        	return retValue;
        if (strLine.length() < indexFSpace + 2)
        	return retValue;
                	 
        String strIndex = strLine.substring(0, indexFSpace);
        retValue = new LineInfo();
        int iIndex = 0;
        
        try {
			// A non-numeric level is only logged and leaves the level at 0, so the line is treated
			// as a top-level line.
			iIndex = new Integer(strIndex);
		} catch (Exception e) {
			Log.e("xx", "Uknown error!! " + e.toString());
		}
		retValue.setIndex(iIndex);		
		// Trace for "0 @I12@ INDI": the first space is at 1, and the id runs from 3 up to the next
		// @ at 6, giving "I12". The text after it, " INDI", selects the record type. Other record
		// kinds keep LINE_UNKNOWN, with the id still set.
		if (strLine.charAt(indexFSpace + 1) == '@') {
			if (strLine.length() < indexFSpace + 3)
	        	return null;		
			int indexSos = strLine.indexOf('@', indexFSpace + 2);
        	String strInfo = strLine.substring(indexFSpace + 2, indexSos);
		
	        // At least one character must follow the closing @.
	        if (strLine.length() < indexSos + 2)
	        	return null;
 		 	LineType mType = LineType.LINE_UNKNOWN;
		 	String mExtraInfo = "";		 	
			
			String strType;
            strType = strLine.substring(indexSos + 1);
			
		 	if (checkToken(strType, "INDI")) {
		 		mType = LineType.LINE_RECORD_INDIVIDUAL;				    	    		
		 	}
		 	else if (checkToken(strType, "FAM")) {
		 		mType = LineType.LINE_RECORD_FAMILY;				    	    		
		 	}
		 	else if (checkToken(strType, "OBJE")) {
		 		mType = LineType.LINE_RECORD_OBJECT;	    	    		
		 	}		 	
		 	else if (checkTokenExtra(strType, "NOTE")) {
		 		mType = LineType.LINE_RECORD_NOTE;	
	 			// "0 @N1@ NOTE Some text" gives extraInfo "Some text". The search is
	 			// case-sensitive, so a lower-case note tag yields no inline text.
	 			int indexOfline = strType.indexOf("NOTE ");
	 			if (indexOfline != -1 && strType.length() > indexOfline + 5) {
	 				mExtraInfo  = strType.substring(indexOfline + 5);	
	 			}    	    		
		 	}
		 	
		 	retValue.setLineType(mType);
		 	retValue.setInfo(strInfo);
		 	retValue.setExtraInfo(mExtraInfo);
		}
		else {
			String strType;
			// Only the exact text "0 HEAD" after trimming becomes the header record; every other
			// line without an @id@ goes through fieldNametoType.
			if (strLine.trim().equals("0 HEAD")) {
		        LineType mType = LineType.LINE_RECORD_HEAD;				    	    		
		        retValue.setLineType(mType);        
			}
			else  {				
				// The tag runs from the first space to the second, or to the line end, and the
				// rest is the value. "2 DATE 1 JAN 1900" gives tag DATE and info "1 JAN 1900". "1
				// HUSB @I7@" keeps the @ signs in info for the id helpers to strip.
				indexSSpace = strLine.indexOf(' ', indexFSpace + 1);
				if (indexSSpace == -1)
					indexSSpace = strLine.length(); 
				strType = strLine.substring(indexFSpace + 1, indexSSpace);
		        retValue.setLineType(fieldNametoType(strType));

		        if (strLine.length() >= indexSSpace + 2) {
		        	 String strInfo = strLine.substring(indexSSpace + 1);
		     	     retValue.setInfo(strInfo);
		        }
			}
		}                  
        return retValue;
    }

    /**
     * Value of the first CHAR line in the list, or "" when there is none.
     */
    public static String parseEncoding(List<LineInfo> individualLineInfos) {
    	String retValue = "";
    	
    	LineInfo lineInfo = Member.getInfo(individualLineInfos, LineType.LINE_INFO_CHARSET);
		if (lineInfo != null) 
			retValue = lineInfo.getInfo();		
		
		return retValue;	
    }    
    
    public static List<String> extractIndividualFilesReferenced(LineInfo lineInfo) {
    	List<String> retValue = new ArrayList<String>();
        
        List<LineInfo> objectsInfos = GedcomFileParser.getInfos(lineInfo.subLineInfos, LineType.LINE_INFO_OBJECT);
        for (GedcomFileParser.LineInfo info : objectsInfos) {
        	if (!Utilities.isEmpty(info.info))
                retValue.add(GedcomFileParser.extractIdFromRef(info.info));        		
        }
        
        return retValue;
    }
    
    /**
     * File names from the FILE children of every OBJE child, in order; an OBJE with several FILE
     * lines contributes each one.
     */
    public static List<String> extractIndividualFiles(LineInfo lineInfo) {
    	List<String> retValue = new ArrayList<String>();
        
        List<LineInfo> objectsInfos = GedcomFileParser.getInfos(lineInfo.subLineInfos, LineType.LINE_INFO_OBJECT);
        for (GedcomFileParser.LineInfo info : objectsInfos) {
        	for (GedcomFileParser.LineInfo subInfo : info.subLineInfos) {
        		if (subInfo.getLineType() == LineType.LINE_INFO_FILE)
        			retValue.add(subInfo.getInfo());
        	}
        }
        
        return retValue;
    }    
    
	/**
	 * Each inline file gets a new id from Utilities.proposeObjectId(strId, pos), counting up from
	 * objectIndexSeed, and is inserted; referenced ids follow. For an individual the same runs for
	 * each event, continuing the count. Trace: from seed 1, two inline files use 1 and 2. An event
	 * with one inline file and one reference uses 3, and pos then advances by 2 to 5.
	 */
	private static List<String> extractIndividualFilesAll(LineInfo lastLineInfo, String strId, int objectIndexSeed) {
    	int pos = objectIndexSeed; 		                		    	    		
		List<String> objectsIds = new ArrayList<String>();
        List<String> objects = extractIndividualFiles(lastLineInfo);
		String strObj = "";
        for (String object: objects) {
        	strObj = Utilities.proposeObjectId(strId, pos++);            	    	    		
         	GlobalData.familyDbSource.insertObject(strObj, object);
			objectsIds.add(strObj);
        }
        objects = extractIndividualFilesReferenced(lastLineInfo);
        objectsIds.addAll(objects);
        
        // Only individual records descend into their events, and only one level deep, because an
        // event line is not an individual record.
        if (lastLineInfo.type == LineType.LINE_RECORD_INDIVIDUAL) {
        	List<GedcomFileParser.LineInfo> infosEvents = GedcomFileParser.getInfosEvents(lastLineInfo.subLineInfos);
        	        	        	
        	for (GedcomFileParser.LineInfo infoEvent : infosEvents) {
        		List<String> objectsEvents = extractIndividualFilesAll(infoEvent, strId, pos);  
        		objectsIds.addAll(objectsEvents);
        		pos += objectsEvents.size();
        	}
        }
        
        return objectsIds;
	}    
	
	/**
	 * Seed 1 is used for a member's own objects; families instead start from the husband's current
	 * count plus one.
	 */
	private static List<String> extractIndividualFilesAll(LineInfo lastLineInfo, String strId) {  
		return extractIndividualFilesAll(lastLineInfo, strId, 1);
	}
	
	/**
	 * Stores one sub-line as a member info row; a null line or a non-event line gives no row. A
	 * non-null infoNote replaces the event's own note.
	 */
	private static void addMemberInfo(String strId, LineInfo info, String infoNote) {
		boolean flagConvertInfo;
		LineInfo liPhone, liEMail;
		
		Event event = convertToEventPro(info);
        if (event != null) {
        	flagConvertInfo = true;
        	
        	if (infoNote != null)
        		event.note = infoNote;
        	
        	// phone and e-mail lines of a residence are added as infos of their own
        	if (event.type == 190)  {
        		if (Utilities.isEmpty(event.info))
            		infoNote = event.note;
        		else 
        			infoNote = null;
        		
    			// Start -1 scans the residence's whole child list. A missing child gives null, and
    			// the recursive call then does nothing.
    			liPhone = getLineInfo(info.subLineInfos, -1, info.index, GedcomFileParser.LineType.LINE_INFO_PHONE);
    			addMemberInfo(strId, liPhone, infoNote);

    			liEMail = getLineInfo(info.subLineInfos, -1, info.index, GedcomFileParser.LineType.LINE_INFO_EMAIL);
    			addMemberInfo(strId, liEMail, infoNote);
    			
				if (infoNote != null && (liPhone != null || liEMail != null))
					flagConvertInfo = false;    				
    		}
    		
    		if (flagConvertInfo)
    			GlobalData.familyDbSource.insertInfo(-1L, event.type, strId,
    					event.info, event.date, event.place, event.note, false, -1L);
        }
	}
	
	/**
	 * Every direct sub-line is tried, in file order; NAME, SEX and other non-event lines give no
	 * row.
	 */
	private static void addMemberInfos(String strId, LineInfo lastLineInfo) {
		for (GedcomFileParser.LineInfo info : lastLineInfo.subLineInfos) 
        		addMemberInfo(strId, info, null);
	}
	
	
	/**
	 * Stores one complete individual, in this order: object rows, then sex, name, birth date and
	 * death date on the Member, then the member row, then its info rows. Only "M" or "F" (ignoring
	 * case) change the sex. Returns membersCount plus one.
	 */
	private static int addMember(LineInfo lastLineInfo, Member lastMember, int membersCount, boolean memberSurnameFirst) {
	    List<String>  objectsIds = extractIndividualFilesAll(lastLineInfo, lastMember.getId());
	        	    		            	    	    		
		String strSex = getSexPro(lastLineInfo);
		 if (strSex.equalsIgnoreCase("M"))
			lastMember.setSex(Member.Sex.SEX_MALE);
		 else if (strSex.equalsIgnoreCase("F"))
		    lastMember.setSex(Member.Sex.SEX_FEMALE);
		 
		 lastMember.setFirstName(lastLineInfo.getSubLineInfos());
		
		lastMember.objects = objectsIds;
		
		// Only the date part of the birth and death pairs is kept on the Member.
		Pair<String, String> event = parseEventDetails(lastLineInfo.subLineInfos, LineType.LINE_INFO_BIRTH);				            			 
		lastMember.birthDate = event.first;				            			
		
		Pair<String, String> eventDeath = parseEventDetails(lastLineInfo.subLineInfos, LineType.LINE_INFO_DEATH);				            			 
		lastMember.deathDate = eventDeath.first;				            			
		
		// "Given /Surname/" is stored as "/Surname/ Given"
		GlobalData.familyDbSource.insertMemberNew(lastMember.getId(), 
				lastMember.firstNameEx.replaceFirst("(.*)(/.*/)", "$2 $1").trim(), 
				lastMember.getSex().equals(Member.Sex.SEX_FEMALE), 
				lastMember.getProfilePhoto(), lastMember.objects, false,
				memberSurnameFirst);
		
		// Info rows are inserted after the member row and keyed by the same id.
		addMemberInfos(lastMember.getId(), lastLineInfo);
		
		membersCount ++;
		
		return membersCount;
	}	
    
}
