package com.fendelix.free;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Utilities {

	public static Pair<Boolean, String> unshareFamily( Activity activity, String familyShareId ) {
		
	    String urlArgs = urlArgsCommon( activity );
	    
	    urlArgs += "&familyId=" + familyShareId;
		
	 	webSendReceive( "http://treeshare.example/scripts/unshareFamily.php?" + urlArgs );
	 	// remove share info on local db
	 	List<String> families = Utilities.getMyFamilies( activity );
	 	for( String familyName : families ) {
	 		boolean isShared = Utilities.isSharedFamily( activity, familyName );
	 		if ( isShared ) {
	 			String familyId = Utilities.getMyFamilyShareId( activity, familyName );
	 			// Every local family carrying this share id has its mark cleared, not just the
	 			// first one found.
	 			if ( familyShareId.equals( familyId ) ) {
	 				Utilities.markSharedFamily( activity, familyName, "" );
	 			}
	 		}
	 	}		
	 	// The server reply is never read, so this always reports success.
	 	return new Pair<Boolean, String>( true, "" );
	}
	
	public static List<FamilyShared> loadSharedFamilies( Activity activity, String familyShareId ) {
		
		List<FamilyShared> sharedFamilies = new ArrayList<FamilyShared>();
		
	    String urlArgs = urlArgsCommon( activity );
		
	    // An empty share id leaves out the filter, so the request has no familyId argument.
	    if( !Utilities.isEmpty( familyShareId ) )
	    	urlArgs += "&familyId=" + familyShareId;
	    
	 	List<String> outLines = webSendReceive( "http://treeshare.example/scripts/listSharedFamilies.php?" + urlArgs );
	 	for( String line : outLines ) {
	 		FamilyShared family = parseFamilySharedLine( line );
	 		if ( family != null )
	 			sharedFamilies.add( family );
	 	}
		
	 	return sharedFamilies;
	}
	
	/**
	 * Expects "id;;name;;count". For example, "f12;;Smith;;4" gives id f12, name Smith and 4
	 * members. Lines with fewer than three fields give null, and extra fields are ignored. A count
	 * that is not a number makes parseInt throw.
	 */
	private static FamilyShared parseFamilySharedLine( String line ) {

		FamilyShared newFamily = null;
		
		String[] parts = line.split( ";;" );
		if ( parts.length >= 3 ) {
			newFamily = new FamilyShared();
			newFamily.id = parts[ 0 ];
			newFamily.name = parts[ 1 ];
			newFamily.membersCount = Integer.parseInt( parts[ 2 ] );
		}
		
		return newFamily;
	}
	
	private static List<String> webSendReceive( String addressWithArgs ) {
		
		List<String> response = new ArrayList<String>();
		
		HttpURLConnection conn = Utilities.sendClientRequest( addressWithArgs );
		// With no connection the result is an empty list, never null.
		if( conn == null )
			return response;
		
		List<String> outLines = Utilities.readServerResponse( conn );
		
		return outLines;
	}
	
	public static HttpURLConnection postFile( String filePathAndName, HttpURLConnection conn ) {
		
	    String lineEnd = "\r\n";
	    String twoHyphens = "--";
	    String boundary =  "AaB03x87yxdkjnxvi7";
	    
	    FileInputStream fileInputStream = null;
	    DataOutputStream dos = null;
	    try {

	    	fileInputStream = new FileInputStream( new File( filePathAndName ) );
	    	
	    	conn.setRequestMethod( "POST" );
	    	conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary );
	    	
	    	dos = new DataOutputStream( conn.getOutputStream() );
	    	
	    	// Multipart framing: the opening boundary line, the part headers, then a blank line
	    	// before the file bytes.
	    	dos.writeBytes( twoHyphens + boundary + lineEnd );
	    	dos.writeBytes( "Content-Disposition: form-data; name=\"uploadedfile\";" +
	    					" filename=\"" + filePathAndName + "\"" + lineEnd );
	    	dos.writeBytes( "Content-Type: text/xml" + lineEnd );
	    	dos.writeBytes( lineEnd );
	    	
	    	// 5 * 4096 = 20480 bytes. A 3000-byte file gets a 3000-byte buffer, and larger files
	    	// are read in 20480-byte chunks.
	    	int maxBufferSize = 5 * 4096;
	    	File file = new File( filePathAndName );
	    	int bytesAvailable = (int) file.length();
	    	// at least one byte, so that reading an empty file still reaches the end of stream
	    	byte[] buffer = new byte[ Math.max( 1, Math.min( bytesAvailable, maxBufferSize ) ) ];

	    	int bytesRead;
	    	while( ( bytesRead = fileInputStream.read( buffer ) ) != -1 )
	    		dos.write( buffer, 0, bytesRead );
	    	
	    	dos.writeBytes( lineEnd );
	    	// The closing boundary needs the trailing "--", or the server does not see the end of
	    	// the form.
	    	dos.writeBytes(  twoHyphens + boundary + twoHyphens + lineEnd );

	    	dos.flush();
	    	
	    } catch( IOException ignore ) {

	    	// Any I/O failure while building the body gives null, not a half-written connection.
	    	return null;
	    
	    } finally {
	    	
	    	try {
				if( fileInputStream != null )
					fileInputStream.close();
				if( dos != null )
					dos.close();
			} catch( IOException ignore ) {
				
		    	// A return in finally replaces the earlier return, so a failure closing either
		    	// stream yields null even after the whole body was written.
		    	return null;
			}
	    }
	    
	    return conn;
	}

	/**
	 * Returns null when the URL is malformed or the connection cannot be opened.
	 */
	public static HttpURLConnection sendClientRequest( String myURL ) {

		URL url = null;
		try {
			url = new URL( myURL );
		} catch( MalformedURLException e1 ) {

			return null;
		}

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();

		} catch( IOException e ) {

			return null;
		}
		conn.setDoInput( true );
		// Output must be enabled here because postFile writes a request body to the connection
		// this returns.
		conn.setDoOutput( true );
		conn.setUseCaches( false );

		return conn;
	}

	public static List<String> readServerResponse( HttpURLConnection conn ) {

		List<String> outLines = new ArrayList<String>();

		DataInputStream dis = null;
		try {

			dis = new DataInputStream( conn.getInputStream() );
			String str;

			StringBuilder sb = new StringBuilder();

			// only the lines between the begin and end markers are returned
			boolean startLogging = false;
			// Only lines strictly between the begin and end markers are kept. The end test comes
			// before the add and the begin test after it, so neither marker line is returned.
			// Lines before the begin marker are skipped, and without an end marker reading runs to
			// the end of the stream.
			while( ( str = dis.readLine() ) != null ) {

				sb.append( str ).append( '\n' );
				if( str.equalsIgnoreCase( "---END---" ) )
					break;
				if( startLogging ) {
					outLines.add( str );
				}

				if( str.equalsIgnoreCase( "---BEGIN---" ) ) {
					startLogging = true;
				}
			}

		} catch( IOException ioex ) {

		} finally {

			if( dis != null ) {
				try {
					dis.close();
				} catch( IOException ignore ) {
					return outLines;
				}
			}
		}

		return outLines;
	}
	
	public static boolean isFamilyFound( ContextWrapper cw, String familyName ) {
 		
		boolean found = false;
		File filesDir = cw.getFilesDir();
		if( filesDir == null || filesDir.listFiles() == null )
			return false;
 		
		File family = new File( filesDir, familyName );
		if ( family.exists() && family.isDirectory() )
			found = true;

		return found;
	}	

	public static List<String> getMyFamilies( Context cw ) {
		
		List<String> families = new ArrayList<String>();
		File filesDir = cw.getFilesDir();
		if( filesDir == null || filesDir.listFiles() == null )
			return families;
 		
		for( File fileF : filesDir.listFiles() ) {

			if ( fileF.isDirectory() )
				families.add( fileF.getName() );
		}
		
		return families;
	}
	public static void addSharedFamilyHM( final Activity activity, final String familyShareId, final String familyName ) {
		
    	// prepare source directory
    	String dirDownloads = Utilities.prepareDirDownloads();
    	String srcDir = dirDownloads + "/" + familyName;
    	String srcFile = srcDir + "/" + familyName + ".ged";
    	boolean created = Utilities.createDirectory( new File( srcDir ) );
    	// If the download directory cannot be created, the method returns without downloading or
    	// importing anything.
    	if ( !created ) {
    		
    		return;
    	}
    	
    	boolean downloadOk = Utilities.downloadFile( activity,
				"http://www.treeshare.example/sharedFamilies/f_" + familyShareId + "/family.ged", srcFile, null );
		if ( downloadOk ) {

			// new Handler() binds to the calling thread's Looper, so this method has to run on a
			// thread that has one.
			Handler hFamilyAdded = new Handler() {

				@Override
				public void handleMessage( Message msg ) {

					Utilities.rewindToFamilies( activity );
					Toast.makeText( activity, "Shared Family Added!", Toast.LENGTH_LONG ).show();
				}
			};

			// import
			String newFamilyName = importGedcom( activity, srcFile, false, false, false, hFamilyAdded, false, false, true );
			// set familyShareId
			Utilities.markSharedFamily( activity, newFamilyName, familyShareId );
		}
	}
	
	private static void mergeMemberField( FamilyDbSource dbBase, FamilyDbSource dbA, FamilyDbSource dbB, String memberId ) {
		
	}
	
	private static String resolveMemberFieldString( Cursor memberBase, Cursor memberA, Cursor memberB, String fieldName ) {
		
		String ret = null;
		
		String memberAName = memberA.getString( memberA.getColumnIndex( fieldName ) );
		String memberBName = memberB.getString( memberB.getColumnIndex( fieldName ) );
		
		if ( memberA.equals( memberBName ) ) {
			
			ret = memberAName;
		} else {
			
			String memberBaseName = memberBase.getString( memberB.getColumnIndex( fieldName ) );
			// Three-way rule: if A still holds the base value, only B changed it, so B wins.
			// Otherwise A's value is taken.
			if ( memberAName.equals( memberBaseName ) )
				ret = memberBName;
			else 
				ret = memberAName;
		}
		
		return ret;
	}
	
	private static void mergeMember( FamilyDbSource dbBase, FamilyDbSource dbA, FamilyDbSource dbB, String memberId ) {
		
		Cursor memberA = dbA.getMemberCursor( memberId );
		Cursor memberB = dbB.getMemberCursor( memberId );
		Cursor memberBase = dbBase.getMemberCursor( memberId );
		Utilities.resolveMemberFieldString( memberBase, memberA, memberB, "name" );
	}
	
	private static boolean isFamilyMemberAdded( FamilyDbSource db, String memberId ) {
		
		Cursor whichMember = db.database.query( "history", FamilyDbSource.HISTORY_COLUMNS_ALL,
				"memberId = ?", new String[] { memberId }, null, null, null, "1" );
		whichMember.moveToFirst();
		// Only the first history row of the member is looked at. Any type other than 2 counts as
		// added, and no row at all counts as not added.
		if ( !whichMember.isAfterLast() ) {
			
			int committed = whichMember.getInt( whichMember.getColumnIndex( "type" ) );
			if ( committed != 2 )
				return true;
		} else 
			return false;
				
		return false;
	}
	
	public static void mergeFamilies( Activity activity, String familyName, String familyA, String familyB ) {
		
		FamilyDbSource dbA = new FamilyDbSource( activity, familyA );
		FamilyDbSource dbB = new FamilyDbSource( activity, familyB );
		
		dbA.open();
		dbB.open();
		
		Cursor membersA = dbA.getAllMembers();
		membersA.moveToFirst();
		// First pass: a member of A that is missing from B is dropped unless its history marks it
		// as added. A member found in both is deleted from B, so B ends up holding only the
		// members new to it.
		while ( !membersA.isAfterLast() ) {
			
			String memberId = membersA.getString( membersA.getColumnIndex( "_id" ) );
			
			Cursor memberB = dbB.getMemberCursor( memberId );
			memberB.moveToFirst();			
			if ( memberB.isAfterLast() ) {
				// member isnt in B, if added, leave; 
				// if deleted, get out
				boolean isAdded = isFamilyMemberAdded( dbA, memberId );
				if ( isAdded == false ) {
					
					dbA.removeMember( memberId, false );
				}
			} 
			else {
				// remove from B so that at the end there will only be news in B
				dbB.removeMemberOnly( memberId );
			}
			
			membersA.moveToNext();
		}
		
		// B may contain news
		Cursor membersB = dbB.getAllMembers();
		membersB.moveToFirst();
		while ( !membersB.isAfterLast() ) {
			
			String memberId = membersB.getString( membersB.getColumnIndex( "_id" ) );
			String memberName = membersB.getString( membersB.getColumnIndex( "name" ) );
			
			dbA.insertMemberNew( memberId, memberName, false, "", new ArrayList<>(), false, isFamilyNameFirstList( activity ) );
			membersB.moveToNext();
		}
		
		dbA.close();
		dbB.close();
	}
	
	public static void mergeFamily( final Activity call, String familyName ) {
		
		final Activity activity = call;
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage( Message msg ) {

				if( msg.arg1 == 12 ) {

					Toast.makeText( activity, "Family Sync'ed", Toast.LENGTH_LONG ).show();
				}
			}
		};
		
		String gedcomFilePath = getFamilyPref( call, familyName, "family_source_path", "" );
		String filePath = "";
		// For example, "/sdcard/tree/fam.ged" gives "/sdcard/tree". A path whose only slash is at
		// index 0 leaves filePath empty.
		int pos = gedcomFilePath.lastIndexOf( '/' );
		if( pos > 0 && pos < gedcomFilePath.length() ) {

			filePath = gedcomFilePath.substring( 0, pos );
		}
		importMyFamilyProgress( call, mHandler, familyName, filePath, gedcomFilePath, getFamilyPathFile( call, familyName ), true, null );
	}

	private static Cursor searchMember( FamilyDbSource dbManager, String name, String birthDate, String deathDate ) {

		/**
		 * members sharing the same name are told apart by birth and death dates
		 */
		Cursor membersLFB = dbManager.getMembersByExactName( name );
		// When several members share the name, the first pass needs both dates to match and the
		// second pass needs only one. If neither matches, the cursor falls back to the first row.
		if( membersLFB.getCount() > 1 ) {

			membersLFB.moveToFirst();
			while( !membersLFB.isAfterLast() ) {

				String birthDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "birth" ) ) );
				String deathDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "death" ) ) );
				if( birthDateLFB.equalsIgnoreCase( acceptNull( birthDate ) ) && deathDateLFB.equalsIgnoreCase( acceptNull( deathDate ) ) ) {

					return membersLFB;
				}

				membersLFB.moveToNext();
			}

			membersLFB.moveToFirst();
			while( !membersLFB.isAfterLast() ) {

				String birthDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "birth" ) ) );
				String deathDateLFB = acceptNull( membersLFB.getString( membersLFB.getColumnIndex( "death" ) ) );
				if( birthDateLFB.equalsIgnoreCase( acceptNull( birthDate ) ) || deathDateLFB.equalsIgnoreCase( acceptNull( deathDate ) ) ) {

					return membersLFB;
				}

				membersLFB.moveToNext();
			}
		}
		// On no match the cursor is empty, so isAfterLast() is true. Callers test for this.
		membersLFB.moveToFirst();

		return membersLFB;
	}

	private static void syncFamilyGedcomUpdateOldMemberInfos( FamilyDbSource dbManagerOld,
			FamilyDbSource dbManagerNew, Cursor memberNew, String memberIdOld, String memberNameOld ) {
		
		Cursor memberInfosOld = dbManagerOld.getMemberInfos( memberIdOld );
		Cursor memberInfosNew = dbManagerNew.getMemberInfos( memberNew.getString( memberNew.getColumnIndex( "_id" ) ) );
		memberInfosNew.moveToFirst();
		while ( !memberInfosNew.isAfterLast() ) {
				
			boolean found = false;
			memberInfosOld.moveToFirst();
			while ( !memberInfosOld.isAfterLast() ) {
				
				int typeN = memberInfosOld.getInt( memberInfosOld.getColumnIndex( "type" ) );
				int typeO = memberInfosNew.getInt( memberInfosNew.getColumnIndex( "type" ) );
				// Only the info type is compared. A new info whose type already exists in the old
				// member is skipped even if its values differ.
				if ( typeN == typeO ) {

					found = true;
					break;
				}
				memberInfosOld.moveToNext();
			}
			if ( !found ) {

				String memberName = memberNew.getString( memberNew.getColumnIndex( "name" ) );
				String infoN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "info" ) );
				String dateN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "date" ) );
				String placeN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "place" ) );
				String noteN = memberInfosNew.getString( memberInfosNew.getColumnIndex( "note" ) );
				int typeN = memberInfosNew.getInt( memberInfosNew.getColumnIndex( "type" ) );
				String newMemberInfoType = Integer.toString( typeN ) + ";";
				// One type 3 history row heads the entry, and each non-empty field is added under
				// it, linked by its id.
				long id = dbManagerNew.insertHistory( 3, memberIdOld,
						memberNew.getString( memberNew.getColumnIndex( "name" ) ) , "", "", "", 0L );
				if ( !Utilities.isEmpty( infoN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
								newMemberInfoType, "", infoN, Integer.toString( -1 ), id );
				if ( !Utilities.isEmpty( dateN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
						newMemberInfoType + "date", "", dateN, Integer.toString( -1 ), id );
				if ( !Utilities.isEmpty( placeN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
						newMemberInfoType + "place", "", placeN, Integer.toString( -1 ), id );
				if ( !Utilities.isEmpty( noteN ) )
					dbManagerNew.insertHistoryPro( 3, memberIdOld, memberName,
						newMemberInfoType + "note", "", noteN, Integer.toString( -1 ), id );
			}
			memberInfosNew.moveToNext();
		}

		memberInfosNew.close();
		memberInfosOld.close();
	}

	private static Member syncFamilyGedcomSearchMember( FamilyDbSource dbManagerOld, FamilyDbSource dbManagerNew,
			String childFirstNameEx, String childBirthDate, String childDeathDate ) {
		
		Member member = null;
		
		// search member
		Cursor membersLFB = null;
		if ( dbManagerOld != null )
			membersLFB = searchMember( dbManagerOld, childFirstNameEx, childBirthDate, childDeathDate );
		// When there is no old database or no old match, the member is looked up by name in the
		// new database's type 1 history. Its id then comes from that history row.
		if ( membersLFB == null || membersLFB.isAfterLast() ) {
		
			Cursor added = dbManagerNew.searchHistory( 1, childFirstNameEx );
			added.moveToFirst();
			if ( !added.isAfterLast() ) {
				
				member = new Member( childFirstNameEx );
				member.firstNameEx = childFirstNameEx;
				member.id = added.getString( added.getColumnIndex( "memberId" ) );
			}
			added.close();
		} else {
		
			member = FamilyDbSource.cursorToMember( membersLFB );
		}
		if ( membersLFB != null )
			membersLFB.close();
	
		return member;
	}

	private static void syncFamilyGedcomUpdateOldMemberChildren( FamilyDbSource dbManagerOld,
			FamilyDbSource dbManagerNew, List<Member> childrenOld, List<Member> childrenNew,
			String fatherId, String fatherName, String motherId, String motherName ) {

		for ( Member childN : childrenNew ) {
			
			boolean childLocalFound = false;
			for ( Member childO : childrenOld ) {
				
				// Children are matched by firstNameEx, ignoring case. Only new children with no
				// match get a relation recorded.
				if ( childO.firstNameEx.equalsIgnoreCase( childN.firstNameEx ) ) {
				
					childLocalFound = true;
					break;
				}
			}
			if ( !childLocalFound ) {
				
				Member mExt = syncFamilyGedcomSearchMember( dbManagerOld, dbManagerNew, childN.firstNameEx,
						childN.birthDate, childN.deathDate );
				if ( mExt != null ) {

					// add relation to child
					long id = dbManagerNew.insertHistory( 5, 
							mExt.id, mExt.firstNameEx, "", "", "", 0L );
					// Parent links (types 7 and 8) hang off the child record id and are only
					// written for non-empty parent ids.
					if ( !Utilities.isEmpty( fatherId ) ) {

						dbManagerNew.insertHistory( 7,
								fatherId, fatherName, "", "", "", id );
					}
					if ( !Utilities.isEmpty( motherId ) ) {
						
						dbManagerNew.insertHistory( 8,
								motherId, motherName, "", "", "", id );
					}
				}
			}
		}
	}

}
