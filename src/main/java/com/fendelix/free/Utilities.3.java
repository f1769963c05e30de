package com.fendelix.free;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Utilities {

    public static boolean createDirectory(File file)
    {
        if ((file == null) || (file.exists()))
            return true;

        // mkdir creates only one level, so parents are created first. A parent failure only shows
        // up as false from mkdir.
        createDirectory(file.getParentFile());

        return file.mkdir();
    }

    public static Pair<String, String> createFamily(Activity activity, final String gedcomFilePath)
    {
        // For "/sdcard/tree/smith.ged" this returns ("Smith", "/sdcard/tree"). A path with no
        // slash after index 0 gives an empty folder.
        int slashPos = gedcomFilePath.lastIndexOf('/');
        String filePath = "";
        if (slashPos > 0)
            filePath = gedcomFilePath.substring(0, slashPos);

        String fileName = Utilities.getFileNameFreeDelimeter(gedcomFilePath);
        int dotPos = fileName.lastIndexOf('.');
        String familyName = "";
        // A name with no dot, or one that starts with a dot, leaves familyName empty, and that
        // empty name is still used for the directory and preferences below.
        if (dotPos > 0)
        {
            familyName = fileName.substring(0, dotPos);
            familyName = familyName.substring(0, 1).toUpperCase() + familyName.substring(1, dotPos);
            familyName = findUniqueFamilyName(activity, familyName, true);
        }

        File newFilesDir = getFamilyPathFile(activity, familyName);
        createDirectory(newFilesDir);

        String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        putFamilyPref(activity, familyName, "family_create_date", dateNow);
        putFamilyPref(activity, familyName, "family_source_path", gedcomFilePath);
        File fileGedcom = new File(gedcomFilePath);
        long timestamp = fileGedcom.lastModified();
        putFamilyPref(activity, familyName, "family_source_timestamp", timestamp);

        return new Pair<>(familyName, filePath);
    }

    private static String findUniqueFamilyName(Activity activity, String familyName, boolean addSpace)
    {
        File filesDir = activity.getFilesDir();
        try {
            File file = new File(filesDir.getCanonicalPath() + '/' + familyName);
            if (file.exists())
            {
                // " I" is appended only on the first step and "I" on later ones, so the names
                // tried are "Smith", "Smith II", "Smith III" and so on. On an IOException the name
                // is returned unchecked.
                String newFamilyName = familyName + ((addSpace) ? " I" : "") + "I";
                return findUniqueFamilyName(activity, newFamilyName, false);
            }
            else
                return familyName;
        } catch (IOException e) {}

        return familyName;
    }

    /**
     * Neither stream is closed here, so the caller owns both.
     */
    static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    static boolean copyFilePro(String sourceFileName, String destFileName)
    {
        InputStream in = null;
        OutputStream out = null;
        boolean res = false;

        try
        {
            // The destination is opened first, so a missing source still leaves an empty
            // destination file. The method returns true only after the copy and the closing of out
            // both succeed.
            out = new FileOutputStream(new File(destFileName));
            in = new FileInputStream(sourceFileName);
            copyFile(in, out);
            out.close();
            res = true;
        }
        catch (FileNotFoundException fnfe1)
        {
        }
        catch (IOException e)
        {
        }

        return res;
    }

    static void removeDirectory(File dirPath)
    {
        // listFiles returns null for a plain file or on an I/O error, and then only dirPath itself
        // is deleted.
        if (dirPath.listFiles() != null) {
            for (File file : dirPath.listFiles()) {
                if (file.isFile())
                    file.delete();
                else
                    removeDirectory(file);
            }
        }

        dirPath.delete();
    }

    /**
     * This method never throws. Any failure returns whatever names were collected so far, which
     * may be none.
     */
    static List<String> listFiles(final String relativeDir)
    {
        List<String> files = new ArrayList<String>();
        DataInputStream dis = null;

        URL theURL;
        try {
            String urlStr = "http://www.tree-share.example/scripts/listFiles.php?path=../sharedFamilies/" + relativeDir;
            // Only spaces are escaped, and all other characters in relativeDir are sent as they
            // are.
            urlStr = urlStr.replaceAll(" ", "%20");
            theURL = new URL(urlStr);
        } catch (MalformedURLException ex) {
            return files;
        }

        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) theURL.openConnection();
        } catch (IOException e) {
            return files;
        }
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        try
        {
            dis = new DataInputStream(conn.getInputStream());
            StringBuilder response = new StringBuilder();
            try {
                String readLine;
                boolean readFileName = false;
                // Only lines strictly between ---BEGIN--- and ---END--- are collected. END is
                // tested before the add and BEGIN after it, so neither marker is included.
                while (((readLine = dis.readLine()) != null)) {
                    response.append(readLine).append('\n');
                    if (readLine.equalsIgnoreCase("---END---"))
                        break;
                    if (readFileName)
                        files.add(readLine);
                    if (readLine.equalsIgnoreCase("---BEGIN---"))
                        readFileName = true;
                }
            } catch (IOException ex1) {
                return files;
            }
        }
        catch (IOException iox)
        {
            return files;
        }
        finally
        {
            if (dis != null)
            {
                try {
                    dis.close();
                } catch (IOException x) {
                    return files;
                }
            }
        }

        return files;
    }

    static boolean isPaidVersion(Context context)
    {
        return context.getPackageName().equals("com.fendelix.app");
    }

    static void renameMyFamily(Context context, String familyNameOld, String familyNameNew)
    {
        // The context must be an Activity. The results of renameTo are ignored, so the directory,
        // database and preferences can end up out of step.
        if (!familyNameOld.equals(familyNameNew)) {
            // rename directory
            File familyDirPath = getFamilyPathFile((Activity) context, familyNameOld);
            File familyDirPathNew = new File(familyDirPath.getParent(), familyNameNew);
            familyDirPath.renameTo(familyDirPathNew);

            // rename database
            File databasePath = context.getDatabasePath(familyNameOld + ".db");
            File databasePathNew = new File(databasePath.getParent(), familyNameNew + ".db");
            databasePath.renameTo(databasePathNew);

            // rename preferences
            SharedPreferences settingsOld = context.getSharedPreferences("MyFamily_" + familyNameOld, 0);
            SharedPreferences settingsNew = context.getSharedPreferences("MyFamily_" + familyNameNew, 0);

            SharedPreferences.Editor editorNew = settingsNew.edit();
            Map<String, ?> all = settingsOld.getAll();
            for (Map.Entry<String, ?> x : all.entrySet())
            {
                if (x.getValue().getClass().equals(Boolean.class))
                    editorNew.putBoolean(x.getKey(), (Boolean) x.getValue());
                else if (x.getValue().getClass().equals(Float.class))
                    editorNew.putFloat(x.getKey(), (Float) x.getValue());
                else if (x.getValue().getClass().equals(Integer.class))
                    editorNew.putInt(x.getKey(), (Integer) x.getValue());
                else if (x.getValue().getClass().equals(Long.class))
                    editorNew.putLong(x.getKey(), (Long) x.getValue());
                else if (x.getValue().getClass().equals(String.class))
                    editorNew.putString(x.getKey(), (String) x.getValue());
            }
            // The new preferences are committed before the old ones are cleared, so a failure in
            // between leaves two copies rather than none. Values of types other than these five
            // are not copied.
            editorNew.commit();

            SharedPreferences.Editor editorOld = settingsOld.edit();
            editorOld.clear();
            editorOld.commit();
        }
    }

    static File getUniqueFile(String pathName, String fileName, int counter)
    {
        String newFileName = fileName;

        if (counter > 0) {
            int dotIndex = fileName.lastIndexOf('.');
            String fileNameMain = "";
            if (dotIndex >= 1)
                fileNameMain = fileName.substring(0, dotIndex);
            String fileNameExt = "";
            if (dotIndex >= 0)
                fileNameExt = fileName.substring(dotIndex);
            newFileName = fileNameMain + '_' + Integer.toString(counter) + fileNameExt;
        }

        // Every retry starts again from the original fileName, so suffixes don't stack: photo.jpg,
        // then photo_1.jpg, then photo_2.jpg.
        File file = new File(pathName + "/" + newFileName);
        if (file.exists())
            file = getUniqueFile(pathName, fileName, counter + 1);

        return file;
    }

    /**
     * The photo is re-encoded as JPEG at quality 100 and named after the source base name. If the
     * source is unreadable, the result is (false, null). A later failure returns false with the
     * chosen file, which may exist only partially.
     */
    static Pair<Boolean, File> copyPhoto(Context context, String familyName, String photoFilePath, boolean silent)
    {
        Pair pair;

        if (!isPhotoFound(photoFilePath))
        {
            if (!silent)
                Toast.makeText(context, context.getString(R.string.unrecognized_photo_file), Toast.LENGTH_LONG).show();
            pair = new Pair(false, null);
        }
        else {
            File photoFileUnique = null;
            try {
                Bitmap bitmap = smartBitmapPro(photoFilePath, -1, -1);
                String photoFileName = getFileNoExtention(getFileNameOnDisk(photoFilePath)) + ".jpg";
                photoFileUnique = getUniqueFile(getFamilyPathFile(context, familyName).getCanonicalPath(), photoFileName, 0);

                FileOutputStream destination = new FileOutputStream(photoFileUnique);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destination);
                destination.close();
            } catch (Exception e) {
                if (!silent)
                    Toast.makeText(context, context.getString(R.string.photo_file_can_not_be_copied), Toast.LENGTH_LONG).show();
                return new Pair(false, photoFileUnique);
            }
            pair = new Pair(true, photoFileUnique);
        }

        return pair;
    }

    static String addMemberPhoto(Context context, String familyName, String memberId, String photoFilePath)
    {
        String objectId;
        // Returns an empty id when the copy fails. Otherwise the object is recorded and the family
        // photo count goes up by one.
        Pair<Boolean, File> copiedInfo = copyPhoto(context, familyName, photoFilePath, false);

        if (!copiedInfo.first) {
            objectId = "";
        }
        else {
            FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
            dbManager.open();
            objectId = Utilities.proposeObjectIdUnique(dbManager, memberId);
            String name = "";
            if (copiedInfo.second != null)
                name = copiedInfo.second.getName();
            dbManager.insertObject(objectId, name, memberId);
            dbManager.addMemberObject(memberId, name, objectId);
            dbManager.close();

            Utilities.changeFamilyPhotosCount(context, familyName, +1);
        }

        return objectId;
    }

    static void deleteFile(String filePath)
    {
        File file = new File(filePath);
        file.delete();
    }

    public static String resolveUriMedia(Context context, Uri uriImage)
    {
        String photoFilePath = null;

        String[] projection = { MediaStore.Images.Media.DATA };

        // managedQuery requires the context to be an Activity. With no cursor, the result is null.
        Cursor cursor = ((Activity)context).managedQuery(uriImage, projection, null, null, null);

        // Check if it's null (no file).
        if (cursor != null) {

            // Get column for the _data.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // Move to the first item.
            cursor.moveToFirst();

            // Get the file path for _data.
            photoFilePath = cursor.getString(column_index);
        }

        return photoFilePath;
    }

    public static Pair<String, Boolean> resolveIntentFilePathName(Context context, Intent data, String fileNameTmp, boolean media)
    {
        boolean delete = false;
        String photoFilePath = "";
        Uri dataUri = data.getData();
        Pair pair;

        if (dataUri == null)
            pair = new Pair(photoFilePath, delete);
        else {
            if (media)
                photoFilePath = resolveUriMedia(context, dataUri);

            // Falls back to the raw URI path when media is false or the media lookup found
            // nothing.
            if (Utilities.isEmpty(photoFilePath))
                photoFilePath = dataUri.getPath();

            // A path that is not a file on disk, such as a content URI, is copied into the
            // downloads folder under fileNameTmp. The returned flag is then true, meaning the
            // caller owns that temporary copy. If the copy fails, the unresolved path is returned
            // with false.
            File file = new File(photoFilePath);
            // test file availability
            if (!file.exists()) {
                try {

                    InputStream ins = context.getContentResolver().openInputStream(data.getData());

                    String fileOnDisk = Utilities.prepareDirDownloads() + "/" + fileNameTmp;
                    FileOutputStream destination = new FileOutputStream(new File(fileOnDisk));

                    copyFile(ins, destination);
                    photoFilePath = fileOnDisk;
                    delete = true;
                } catch (FileNotFoundException fnfe1) {
                    fnfe1.toString();
                } catch (IOException e) {
                    e.toString();
                }
            }

            pair = new Pair(photoFilePath, delete);
        }

        return pair;
    }

    static String prepareDirDownloads()
    {
        String pathDownloads = Constants.APP_FOLDER + "/downloads";
        createDirectory(new File(pathDownloads));

        return pathDownloads;
    }

    static String prepareDirFiles()
    {
        String pathFiles = Constants.APP_FOLDER + "/files";
        createDirectory(new File(pathFiles));

        return pathFiles;
    }

    static void deleteMemberPhoto(Context context, String familyName, String photoFileName)
    {
        String photoFilePath;
        try {
            photoFilePath = getFamilyPathFile((Activity) context, familyName).getCanonicalPath() + '/' + photoFileName;
            File photoFile = new File(photoFilePath);
            photoFile.delete();
        } catch (IOException e) {
        }
    }

    static void removeMemberProfilePhoto(Context context, String familyName, String memberId)
    {
        FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
        dbManager.open();
        String profileFile = dbManager.getMemberPhoto(memberId);
        String objectId = dbManager.getObjectByMemberFile(memberId, profileFile);
        dbManager.close();

        removeMemberObject(context, familyName, memberId, objectId);
    }

    static void removeMemberObject(Context context, String familyName, String memberId, String objectId)
    {
        FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
        dbManager.open();

        // compute objectsId
        List<String> objectsId = dbManager.getMemberObjectsId(memberId);
        // Only the first matching id is removed.
        objectsId.remove(objectId);

        // file to remove
        String objectFile = dbManager.getObjectFile(objectId);
        Utilities.deleteMemberPhoto(context, familyName, objectFile);

        // compute profile file (could be equal to file to remove?)
        String profileFile = dbManager.getMemberPhoto(memberId);
        // If the removed file was the profile photo, the first remaining object becomes the
        // profile photo, or none if nothing remains.
        if (profileFile.equals(objectFile)) {
            profileFile = "";
            if (!objectsId.isEmpty()) {
                profileFile = dbManager.getObjectFile(objectsId.get(0));
            }
        }

        // update member data and remove object
        dbManager.updateMemberPhoto(memberId, true, profileFile, Utilities.listToString(objectsId));
        dbManager.removeObject(objectId);
        dbManager.close();

        // The photo count is decremented unconditionally, even if no object or file matched.
        Utilities.changeFamilyPhotosCount(context, familyName, -1);
    }

    static void removeMemberObjects(Context context, String familyName, String memberId)
    {
        FamilyDbSource dbManager = new FamilyDbSource(context, familyName);
        dbManager.open();
        List<String> objectsId = dbManager.getMemberObjectsId(memberId);
        // The id list is read once before the loop, while each call opens its own connection and
        // rewrites the member's list.
        for (String objectId : objectsId)
        {
            removeMemberObject(context, familyName, memberId, objectId);
        }
        dbManager.close();
    }

    static String getFileNameFreeDelimeter(String filePath)
    {
        String fileName = filePath;

        int slashForwardPos = filePath.lastIndexOf('/');
        int slashBackwardPos = filePath.lastIndexOf('\\');
        // The later of '/' and '\' wins. A path ending in a separator is returned whole, so "dir/"
        // stays "dir/".
        if (slashForwardPos < slashBackwardPos)
            slashForwardPos = slashBackwardPos;
        if ((slashForwardPos >= 0) && (slashForwardPos < filePath.length() - 1))
            fileName = filePath.substring(slashForwardPos + 1);

        return fileName;
    }

    static String getFileNameOnDisk(String filePath)
    {
        File file = new File(filePath);
        return file.getName();
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    static Bitmap smartBitmapPro(String bitmapFilePath, int maxWidth, int maxHeight)
    {
        Bitmap b = null;

        // Read only
        BitmapFactory.Options optCheck = new BitmapFactory.Options();
        optCheck.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFilePath, optCheck);

        // Returns null when the file's dimensions can't be read.
        if ((optCheck.outHeight > 0) && (optCheck.outWidth > 0)) {

            if ((maxHeight <= 0) && (maxWidth <= 0))
            {
                int INITIAL_IMAGE_AREA = 1024 * 1024; // pixels

                float aspectRatio = (float)optCheck.outWidth / (float)optCheck.outHeight;
                // With no limits given, the target box keeps the source aspect ratio at about
                // 1024*1024 pixels. For 4000x3000 this gives 1182x887, the sample size comes out
                // as 2, and the decoded bitmap is 2000x1500. The result is only reduced by powers
                // of two, so it can stay well above the target box.
                maxWidth = (int) Math.sqrt(INITIAL_IMAGE_AREA * aspectRatio);
                maxHeight = (int) ((float)INITIAL_IMAGE_AREA / maxWidth);
            }
            // If only one limit is set, the other is derived from the source aspect ratio. For
            // 4000x3000 with maxWidth 800, maxHeight becomes 3000 / (4000 / 800) = 600.
            if (maxHeight <= 0)
                maxHeight = (int)((float)optCheck.outHeight / ((float)optCheck.outWidth / (float)maxWidth));
            else if (maxWidth <= 0)
                maxWidth = (int)((float)optCheck.outWidth / ((float)optCheck.outHeight / (float)maxHeight));

            optCheck.inSampleSize = calculateInSampleSize(optCheck, maxWidth, maxHeight);
            optCheck.inJustDecodeBounds = false;
            b  = BitmapFactory.decodeFile(bitmapFilePath, optCheck);

            // rotate the bitmap according to its EXIF orientation
            try {
                ExifInterface exif = new ExifInterface(bitmapFilePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                float rotate = 0;
                // Only the three pure rotations are handled, and mirrored orientations stay as
                // decoded. If rotation fails, the unrotated bitmap, or null, is returned.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                    rotate = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                    rotate = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                    rotate = 270;

                if (rotate != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            } catch (Exception e) {
            }
        }

        return b;
    }

    static Bitmap smartScaledBitmap(Bitmap b, final boolean recycle, int maxWidth, int maxHeight) {
        return smartScaledBitmap(b, recycle, maxWidth, maxHeight, true);
    }

    static Bitmap smartScaledBitmap(Bitmap b, final boolean recycle, int maxWidth, int maxHeight, boolean smaller)
    {
        if (b == null)
            return b;

        if ((maxWidth <= 0) && (maxHeight <= 0))
            return b;

        int oldSize = b.getRowBytes() * b.getHeight();
        int w = b.getWidth();
        int h = b.getHeight();

        // A zero limit means no limit on that side. Only when both limits are <= 0 does the bitmap
        // come back unchanged.
        if (maxWidth == 0)
            maxWidth = 10000;
        if (maxHeight == 0)
            maxHeight = 10000;

        float scaleH = (float)h / (float)maxHeight;
        float scaleW = (float)w / (float)maxWidth;
        float scale = scaleW;

        // When smaller is true, the larger ratio wins, so the image fits inside the box: 4000x3000
        // into 800x800 gives 800x600. When smaller is false, the image covers the box instead:
        // 1066x800. Images smaller than the box are scaled up.
        if ((smaller && scaleW < scaleH) || (!smaller && scaleW > scaleH))
            scale = scaleH;
        // compute scale
        int w2 = (int)((float)w / scale);
        int h2 = (int)((float)h / scale);
        // limit to obtain a reasonable bitmap size
        int MAX = Math.max(maxWidth, maxHeight) * 3;
        if (w2 > MAX) {
            Log.e("FendeLix", "Oh yes!! w" + w2);
            h2 = (int) ((float) h2 / ((float) w2 / (float) MAX));
            w2 = MAX;
        }
        if (h2 > MAX) {
            Log.e("FendeLix", "Oh yes!! h" + h2);
            w2 = (int) ((float) w2 / ((float) h2 / (float) MAX));
            h2 = MAX;
        }

        // If either side rounds down to 0, no scaling is done and the input is returned without
        // being recycled.
        if ((w2 > 0) && (h2 > 0))
        {
            Bitmap bNew = Bitmap.createScaledBitmap(b, w2, h2, true);
            int smallerSize = bNew.getRowBytes() * bNew.getHeight();

            // The input is recycled only when a new bitmap was created, so the caller must not use
            // it afterwards if recycle is true.
            if (recycle && (b != null) && (b != bNew))
                b.recycle();
            b = bNew;
        }

        return b;
    }

    static boolean isFamilyPhotoFound(final String familyPath, final String photoFileName)
    {
        return isPhotoFound(familyPath + '/' + photoFileName);
    }

    static boolean isPhotoFound(final String photoFilePath)
    {
        // Read only
        BitmapFactory.Options optCheck = new BitmapFactory.Options();
        optCheck.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoFilePath, optCheck);

        // True only when BitmapFactory can read positive dimensions, so a missing file or a
        // non-image gives false.
        return ((optCheck.outHeight > 0) && (optCheck.outWidth > 0));
    }

    /**
     * Resets all four change counters to 0. Each increment method below adds one and returns the
     * new value.
     */
    static void initLevels(ContextWrapper context)
    {
        initLevelMemberPhotoChange(context);
        initLevelMemberNotesChange(context);
        initLevelMemberHierarchyChange(context);
        initLevelMembersChange(context);
    }

    static void initLevelMemberPhotoChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_member_photo_change", 0);
        editor.commit();
    }

    static void initLevelMembersChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_members_change", 0);
        editor.commit();
    }

    static void initLevelMemberHierarchyChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_member_hierarchy_change", 0);
        editor.commit();
    }

    static void initLevelMemberNotesChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("level_member_notes_change", 0);
        editor.commit();
    }

    static int incrementLevelMemberPhotoChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();
        int index = settings.getInt("level_member_photo_change", 0);

        index ++;
        editor.putInt("level_member_photo_change", index);
        editor.commit();

        return index;
    }

    static int incrementLevelMembersChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();
        int index = settings.getInt("level_members_change", 0);

        index ++;
        editor.putInt("level_members_change", index);
        editor.commit();

        return index;
    }

    static int incrementLevelMemberHierarchyChange(ContextWrapper context)
    {
        SharedPreferences settings = context.getSharedPreferences("FendeLix", 0);
        SharedPreferences.Editor editor = settings.edit();
        int index = settings.getInt("level_member_hierarchy_change", 0);

        index ++;
        editor.putInt("level_member_hierarchy_change", index);
        editor.commit();

        return index;
    }

    static int incrementLevelNamesFormatProfile(ContextWrapper context)
    {
        return putGlobalPref(context, "level_names_format_profile", Utilities.getGlobalPref(context, "level_names_format_profile", 0) + 1);
    }

    static int incrementLevelNamesFormatList(ContextWrapper context)
    {
        return putGlobalPref(context, "level_names_format_list", Utilities.getGlobalPref(context, "level_names_format_list", 0) + 1);
    }
}
