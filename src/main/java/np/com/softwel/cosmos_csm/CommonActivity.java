/*
 * Base activity with shared helpers for the app's screens: alerts, shrinking photos to fit 1024
 * pixels, undoing rotation recorded in EXIF orientation, stamping two captions on a photo, reading
 * and filling form fields, and copying the app's database to and from a named export folder.
 * getFileFolder decides where export folders live: above Android Q inside the app-specific
 * external files directory, otherwise under the shared COSMOS directory, which it creates.
 * exportDB writes folder/folder.db, listOfFolders returns folder names newest first, and
 * importDBFromSdCard copies a chosen folder's file back over the live database.
 */
package np.com.softwel.cosmos_csm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Silences the lint check for activities missing from the manifest; screens extend this class to
 * use the helpers below.
 */
@SuppressLint("Registered")
public class CommonActivity extends AppCompatActivity
{
	public static final String export_folder = "COSMOS";
	public static final String ex_db_name = "cosmos_csm_ex.db";
	public static final String ex_db_name_only = "cosmos_csm_ex";
	/**
	 * Resolved once at class load to the external storage root followed by /COSMOS/; getFileFolder
	 * builds on it for Android Q and below.
	 */
	public static final String export_path = Environment.getExternalStorageDirectory()+"/"+export_folder+"/";
	public static final String db_path  = "/data/np.com.softwel.cosmos_csm/databases/";
	public static final String CURRENT_DB_PATH = Environment.getDataDirectory()+"/np.com.softwel.cosmos_csm/databases/"+ex_db_name;

	public CommonActivity()
	{
	}

	/**
	 * The dialog is not cancelable, so back presses and outside taps are ignored and only OK
	 * dismisses it.
	 */
	public static void alertMessage(Context context, String Text) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(Text);
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
		dialog.show();
	}
	/**
	 * Scales a size by the given display size relative to 250.
	 *
	 * @param context Context to get resources and device specific display metrics
	 * @param nDP The size to scale
	 * @param displayWidth The display size the result is scaled by
	 * @return The scaled size in pixels
	 */
	public static int convertToPixels(Context context, int nDP, double displayWidth)
	{
		// The result is nDP times displayWidth/250, e.g. 9 at width 500 gives 18.
		return (int) ((nDP * (displayWidth/250)) );
	}

	/**
	 * Resizes only when a side exceeds its limit; landscape photos (width > height) go through
	 * scaleDimensFromWidth, all others, squares included, through scaleDimensFromHeight. Both keep
	 * the shape, e.g. 2000x1000 becomes 750x375 and 1000x2000 becomes 512x1024.
	 */
	private static Bitmap getScaledBitmap(Bitmap photo, int photoWidth, int photoHeight, double currentAspectRatio, double inverseAspectRatio, int maxWidth, int maxHeight) {
		if (photoWidth > maxHeight || photoHeight > maxWidth) {
			Log.v("Response",  MessageFormat.format("RESIZING bitmap FROM {0}x{1} ", photoWidth, photoHeight));
			if (photoWidth > photoHeight) {
				photo = scaleDimensFromWidth(photo, maxHeight, photoHeight, inverseAspectRatio);
			} else {
				photo = scaleDimensFromHeight(photo, maxWidth, photoHeight, currentAspectRatio);
			}
			Log.v("Response", MessageFormat.format("RESIZED bitmap TO {0}x{1} ", photo.getWidth(), photo.getHeight()));
		}
		return photo;
	}

	private static Bitmap scaleDimensFromHeight(Bitmap photo, int maxWidth, int photoHeight, double currentAspectRatio) {
		// The long side becomes the smaller of the limit and 55% of the height, e.g. height 2000
		// gives min(1024, 1100) = 1024.
		int newWidth = (int) Math.min(maxWidth, photoHeight * 0.55);
		int newHeight = (int) (newWidth * currentAspectRatio);
		// createScaledBitmap takes width then height, so newHeight (1024 × 0.5 = 512 for a 1:2
		// photo) becomes the output width and newWidth (1024) the output height.
		return Bitmap.createScaledBitmap(photo, newHeight, newWidth, true);
	}

	private static Bitmap scaleDimensFromWidth(Bitmap photo, int maxHeight, int photoHeight, double inverseAspectRatio) {
		// The short side becomes the smaller of the limit and 75% of the height, e.g. height 1000
		// gives 750, then 750 × 0.5 = 375 using the inverse ratio.
		int newHeight = (int) Math.min(maxHeight, photoHeight * 0.75);
		int newWidth = (int) (newHeight * inverseAspectRatio);
		// The output width is newHeight (750) and the output height is newWidth (375), which keeps
		// the 2:1 shape.
		return Bitmap.createScaledBitmap(photo, newHeight, newWidth, true);
	}

	/**
	 * Both limits are 1024; a photo already within them is returned as the same object, not as a
	 * copy.
	 */
	public static Bitmap scalePhoto(Bitmap photo) {
		int photoWidth = photo.getWidth();
		int photoHeight = photo.getHeight();
		double aspectRatio = (double) photoWidth / photoHeight;
		double inverseAspectRatio = (double) photoHeight/photoWidth;

		int maxWidth = 1024;
		int maxHeight = 1024;
		return getScaledBitmap(photo, photoWidth, photoHeight, aspectRatio, inverseAspectRatio, maxWidth, maxHeight);
	}

	/**
	 * Copies the live database file to the export folder as <folder>/<folder>.db, e.g. "site1"
	 * gives site1/site1.db, replacing any existing file; returns false if the copy throws.
	 */
	public boolean exportDB(String folder){
		FileChannel source=null;
		FileChannel destination=null;
		File dir = getFileFolder(folder);
		// FileOutputStream cannot create a file whose parent directory is missing, so the folder
		// is made first.
		if(!dir.exists()){
			dir.mkdirs();
		}
		String dbFileName = folder + ".db";

		File currentDB = getDatabasePath(ex_db_name);

		File backupDB = getFile(folder+"/", dbFileName);
		try {
			source = new FileInputStream(currentDB).getChannel();
			destination = new FileOutputStream(backupDB).getChannel();
			// Copies the whole file from offset 0; on IOException the error is printed and false
			// returned.
			destination.transferFrom(source, 0, source.size());
			// These closes happen on success; the finally block closes again, and closing an
			// already closed channel has no effect.
			source.close();
			destination.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeChannels(source, destination);
		}
	}
	/**
	 * Called from finally, so either channel may still be null if opening failed; an IOException
	 * on close is printed, not thrown.
	 */
	private static void closeChannels(FileChannel source, FileChannel destination) {
		try {
			if (source != null) source.close();
			if (destination != null) destination.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The "Select" placeholder maps to an empty string; other selections come back trimmed.
	 */
	public String getSpinnerValue(Spinner spinnername)
	{
		String strSpin = spinnername.getSelectedItem().toString().trim();
		strSpin = strSpin.equals("Select") ? "" : strSpin;
		return strSpin;
	}
	/**
	 * Selects the first item whose equals matches strValue and leaves the selection as it was when
	 * nothing matches; "0" then forces position 0 either way.
	 */
	public void setSpinnerValue(String strValue, Spinner spinnerValue)
	{
		int cout = spinnerValue.getCount();
		for(int i=0;i<cout;i++)
		{
			Object strlist = spinnerValue.getItemAtPosition(i);
			if(strlist.equals(strValue))
			{
				spinnerValue.setSelection(i);
				break;
			}
		}
		if(strValue != null && strValue.equals("0"))
		{
			spinnerValue.setSelection(0);
		}
	}
	/**
	 * When number is 0, empty input stays ""; any other number turns empty input into "0", so a
	 * blank numeric field reads as "0".
	 */
	public String getEditTextValue(EditText txtname, int number)
	{
		String strEdit = txtname.getText().toString().trim();
		if(number == 0)
		{
			strEdit = strEdit.isEmpty() ? "": strEdit;
		}
		else{
			strEdit = strEdit.isEmpty() ? "0": strEdit;
		}
		return strEdit;
	}
	/**
	 * Null, the literal text "null" and "0" all show as a blank field, so a "0" default from
	 * getEditTextValue is not displayed.
	 */
	public void setEditextValue(String strValue, EditText txtname)
	{
		if(strValue != null && !strValue.equals("null") && !strValue.equals("0")){
			txtname.setText(strValue);
		}
		else {
			txtname.setText("");
		}
	}
	public void setEditTextErrorNull(EditText editTextName)
	{
		editTextName.setText("");
		editTextName.setError(null);
	}
	/**
	 * Appends the current epoch milliseconds after an underscore; two calls within the same
	 * millisecond return the same id.
	 */
	public String createFormId(String formId)
	{
		Calendar cal = Calendar.getInstance();
		Long id = cal.getTimeInMillis();
		return formId + "_" + id;
	}
	/**
	 * Date and time are separated by a tab and use the default time zone and locale.
	 */
	public String getCurrentDate()
	{
		SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd\tHH:mm");
		Date date = new Date();
		return dateformatter.format(date);
	}
	/**
	 * An empty name returns the COSMOS root itself and any other name a subfolder. Above Android Q
	 * the folder is inside the app-specific external files directory, which can be null when
	 * storage is unavailable; on older versions it is under export_path and is created here.
	 */
	public File getFileFolder(String sFileName)
	{
		File folder;
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q)
		{
			if(sFileName.equals(""))
			{
				folder = this.getExternalFilesDir(export_folder+"/");
			}
			else {
				folder = this.getExternalFilesDir(export_folder+"/" + sFileName + "/");
			}
		}
		else{
			if(sFileName.equals(""))
			{
				folder = new File(export_path);
			}
			else {
				folder = new File(export_path + sFileName + "/");
			}
			if(!folder.exists()){
				folder.mkdirs();
			}
		}
		return folder;
	}

	/**
	 * Resolves the path only; getFileFolder may create the folder, but the file itself is never
	 * created here.
	 */
	public File getFile(String sFolderName, String sFileName)
	{
		File folder = getFileFolder(sFolderName);
		return new File(folder,sFileName);
	}
	/**
	 * Lists only subdirectories of the COSMOS root; if listFiles returns null because the root
	 * cannot be read, the list is empty.
	 */
	public List<String> listOfFolders()
	{
		List<String> arrFolders = new ArrayList<String>();
		File mydir = getFileFolder("");
		File[] fileList = mydir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});
		if(fileList!=null && fileList.length > 0){
			Arrays.sort(fileList, new Comparator<File>(){
				public int compare(File f1, File f2)
				{
					// Long.compare needs KITKAT, so older versions compare boxed values, giving
					// the same ascending order.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						return Long.compare(f1.lastModified(), f2.lastModified());
					} else
						return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});
			for(int i=0;i<fileList.length;i++){
				File getfiles = fileList[i];
				String fileName = getfiles.getName();
				// The array is sorted oldest first, so inserting each name at index 0 reverses it,
				// e.g. modified times A=1, C=2, B=3 give [B, C, A].
				arrFolders.add(0,fileName);
			}
		}
		return arrFolders;
	}

	/**
	 * Overwrites the live database file with a backup from the export folder named fileName and
	 * returns true once the copy finishes. Returns false when the COSMOS root is not writable or
	 * any step throws, including a name shorter than two characters failing at substring(0, 2).
	 */
	public boolean importDBFromSdCard(String fileName){
		File sd;
		FileChannel source=null;
		FileChannel destination=null;
		String inFileName="";

		try
		{
			sd = getFileFolder("");
			if (sd.canWrite())
			{
				String folderName = fileName;
				// For "U_site", it reads U_site/U_site.db if that file exists, else U_site/site.db
				// without the prefix.
				if(fileName.substring(0, 2).equals("U_"))
				{
					String dbFilesU = folderName+".db";
					File dbFile = getFile(folderName,dbFilesU);
					if(dbFile.exists())
					{
						inFileName=folderName+".db";
					}
					else
					{
						inFileName=fileName.substring(2)+".db";
					}

					File currentDBU = getDatabasePath(ex_db_name);
					File backupDB0 = getFile(folderName, inFileName);

					source = new FileInputStream(backupDB0).getChannel();
					destination = new FileOutputStream(currentDBU).getChannel();
					destination.transferFrom(source, 0, source.size());
					source.close();
					destination.close();
				}
				else
				{
					// Any other name reads name/name.db, the layout that exportDB writes.
					inFileName=fileName+".db";
					File currentDB0 = getDatabasePath(ex_db_name);
					File backupDB0 = getFile(folderName, inFileName);

					source = new FileInputStream(backupDB0).getChannel();
					destination = new FileOutputStream(currentDB0).getChannel();
					destination.transferFrom(source, 0, source.size());
					source.close();
					destination.close();
				}

				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			closeChannels(source, destination);
		}
		return false;
	}

	// Draws strTop near the top and strBottom near the bottom, each in yellow over a translucent box.
	public Bitmap writeTextOnDrawable(Context mcns, Bitmap bmp,int drawableId, String strTop, String strBottom) {
		// Canvas draws only on a mutable bitmap, so the text goes onto an ARGB_8888 copy and the
		// input bitmap is unchanged.
		Bitmap bm = bmp.copy(Bitmap.Config.ARGB_8888, true);
		Typeface tf = Typeface.createFromAsset(getAssets(), "tnr.ttf");
		Canvas canvas = new Canvas(bm);

		int iWidth = canvas.getWidth();
		int iHeight = canvas.getHeight();
		// Text size scales with the square root of the pixel count, e.g. 1000x1000 gives 1000, so
		// size 9 becomes 9 × 1000 / 250 = 36 px.
		double iScreenSize = Math.sqrt(iWidth*iHeight);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0x55000000);
		paint.setTypeface(tf);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(convertToPixels(mcns, 9, iScreenSize));

		Rect textRect = new Rect();
		// If the top text nearly fills the width, the size drops to 8 (32 px in that example);
		// textRect keeps the bounds measured before the drop.
		paint.getTextBounds(strTop, 0, strTop.length(), textRect);
		if(textRect.width() >= (canvas.getWidth() - 4))
			paint.setTextSize(convertToPixels(mcns, 8, iScreenSize));
		float textWidth = paint.measureText(strTop) + 20;
		// The top box runs horizontally from 10 to the text width plus 25, and vertically spans
		// the text bounds around baseline 20, padded by 5.
		canvas.drawRect(10, textRect.top + 20 - 5, textWidth + 5, textRect.bottom + 20 + 5, paint);
		paint.setColor(Color.YELLOW);
		canvas.drawText(strTop, 10, 20, paint);

		paint.setColor(0x55000000);
		textWidth = paint.measureText(strBottom) + 20;
		// The bottom box reuses the top text's vertical bounds, moved to baseline height − 5, at
		// the text size in effect before the bottom width check.
		canvas.drawRect(10, textRect.top + bmp.getHeight() - 5 - 5, textWidth + 5, textRect.bottom + bmp.getHeight() - 5 + 5, paint);
		paint.setColor(Color.YELLOW);

		Rect bottomRect = new Rect();
		paint.getTextBounds(strBottom, 0, strBottom.length(), bottomRect);
		// The bottom caption shrinks to size 7 when it nearly fills the width; its box above was
		// already sized at the earlier text size.
		if(bottomRect.width() >= (canvas.getWidth() - 4))
			paint.setTextSize(convertToPixels(mcns, 7, iScreenSize));

		canvas.drawText(strBottom, 10, bmp.getHeight()-5, paint);
		return bm;
	}

	/**
	 * Returns every byte of the file at strFile, held in memory; a missing file throws
	 * FileNotFoundException before anything is read.
	 */
	public byte[] convert(String strFile) throws IOException
	{
		FileInputStream fs = new FileInputStream(strFile);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buffer = new byte[1024];
		int len;
		// Reads in 1 KB chunks until end of file, then closes the stream, also on a read error.
		try {
			while ((len =fs.read(buffer)) !=-1)
			{
				bos.write(buffer, 0, len);
			}
		} finally {
			fs.close();
		}
		return bos.toByteArray();
	}
	/**
	 * Saves the orientation tag into the file and logs the value read back; an IOException is only
	 * printed.
	 */
	public static void writeFile(File file, int orientation)
    {
        // Adding EXIF tags
        try
        {
            ExifInterface exif = new ExifInterface(file.getCanonicalPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+orientation);
            exif.saveAttributes();

            // Confirming Exif data
            String exifAfter = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            Log.v("Orientation:", "" + exifAfter);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
	/**
	 * Rotates the bitmap by the angle that its file's EXIF orientation gives; normal, mirrored or
	 * unset orientations, and a file that cannot be read, return the input as is.
	 */
	public Bitmap setImageOrientation(File file, Bitmap bitmap) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getCanonicalPath());
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION,  ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
            }
            if (rotate != 0) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Setting pre rotate
                Matrix mtx = new Matrix();
                // The rotation matrix swaps width and height for 90 and 270, e.g. 4000x3000
                // rotated 90 becomes 3000x4000.
                mtx.preRotate(rotate);
                // Rotating Bitmap
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Writes back the orientation value just read, so the tag keeps its value, and an
            // unset tag is saved as NORMAL.
            writeFile(file, orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
