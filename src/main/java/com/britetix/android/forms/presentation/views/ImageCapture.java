package com.britetix.android.forms.presentation.views;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.britetix.android.forms.FormsApplication;
import com.britetix.android.forms.FormsLog;
import com.britetix.android.forms.R;
import com.britetix.android.forms.presentation.activities.BaseActivity;
import com.britetix.android.forms.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers for image capture: choosing output files, decoding bitmaps at a reduced size,
 * reading orientation, and building camera and gallery intents.
 */
public class ImageCapture
{
  /**
   * Passing this as the size to scaleBitmapDecodeOptions keeps inSampleSize at 1, so the image
   * decodes at full resolution.
   */
  public static int NO_IMAGE_SCALING = -1;

  /**
   * Returns a file to store an image. If
   * {@link FormsApplication#isSaveImageInGalleryOn} is true this will use a named file on the SD
   * card. If false this will use a temp file.
   */
  public static File createImageFile(String fileName, Context context)
  {
    // if saving to the gallery is off just get a temporary file
    if (!FormsApplication.isSaveImageInGalleryOn())
    {
      return createTempImageFile(context);
    }
    // When gallery saving is on, files go in a shared "Forms" folder at the external storage root
    // rather than in app-specific storage.
    String appFolderPath = Environment.getExternalStorageDirectory()
        + File.separator + "Forms";
    File externalStorage = new File(appFolderPath);

    if (!externalStorage.exists())
    {
      new File(appFolderPath).mkdirs();
    }

    File image = null;

    // The time stamp only goes down to the minute, so two calls with the same fileName in one
    // minute return the same path.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
    String date = dateFormat.format(Calendar.getInstance().getTime());

    // Only the path is built here; no file is created. For example, "site" becomes
    // SITE_<yyyyMMdd>_<HHmm>.jpg.
    image = new File(appFolderPath, fileName.toUpperCase() + "_" + date
        + ".jpg");

    return image;

  }

  /**
   * @param context
   * @return An empty temp file, or null if the context is null or no temp file could be created
   */
  public static File createTempImageFile(Context context)
  {
    File image;
    if (context == null)
    {
      return null;
    }
    // The app's external pictures directory is tried first. An IOException there falls back to the
    // internal cache directory below.
    File file = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    try
    {
      if (file == null)
      {
        throw new IOException("External files directory unavailable");
      }
      file.mkdirs();
      // createTempFile creates the empty file on disk, with a unique part between the prefix and
      // the ".jpg" suffix.
      image = File.createTempFile("ImageQuestionControllerCachedImage", ".jpg", file);
      return image;
    }
    catch (IOException e)
    {
      FormsLog.logError(context, "ImageCapture", "createTempImageFile(Context)", e);
      image = null;
    }

    // This is reached only when the external attempt threw, since success returns directly.
    if (image == null)
    {
      file = context.getCacheDir();
      try
      {
        image = File.createTempFile("ImageQuestionControllerCachedImage", ".jpg", file);
        return image;
      }
      catch (IOException e)
      {
        FormsLog.logError(context, "ImageCapture", "createTempImageFile(Context)", e);
      }
    }

    return image;
  }

  /**
   * Two-pass decode. The first pass reads only the dimensions; the second decodes with an
   * inSampleSize chosen from them. Returns null if the data cannot be decoded.
   */
  public static Bitmap decodeBitmapToSize(final FileDescriptor fileDescriptor, final int size)
  {
    final BitmapFactory.Options outOptions = new BitmapFactory.Options();
    outOptions.inJustDecodeBounds = true;

    // Returns null, sizes are in the options variable
    BitmapFactory.decodeFileDescriptor(fileDescriptor, null, outOptions);
    // This must run between the two passes. It sets inSampleSize and clears inJustDecodeBounds,
    // without which the second call would also return no pixels.
    scaleBitmapDecodeOptions(outOptions, size);

    // Decode bitmap with inSampleSize set
    return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, outOptions);
  }

  public static Bitmap decodeBitmapToSize(final String fileName, final int size)
  {
    final BitmapFactory.Options outOptions = new BitmapFactory.Options();
    outOptions.inJustDecodeBounds = true;

    // Returns null, sizes are in the options variable
    BitmapFactory.decodeFile(fileName, outOptions);
    scaleBitmapDecodeOptions(outOptions, size);

    // Decode bitmap with inSampleSize set
    return BitmapFactory.decodeFile(fileName, outOptions);
  }

  /**
   * Returns the raw EXIF orientation tag, or 0 (undefined) when the tag is missing or the file
   * cannot be read.
   */
  public static int getExifOrientation(String fileName)
  {
    try
    {
      ExifInterface exif = new ExifInterface(fileName);
      return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }
    catch (Exception ex)
    {
      FormsLog.logErrorLocally("ImageCapture", "getExifOrientation",
          "Failed to read EXIF data for camera image: " + ex.getClass().getName() + " - " +
              ex.getMessage());
      return 0;
    }
  }

  /**
   * Returns a bitmap at the size specified if possible. If not the full image will be returned.
   *
   * @param context    Used for the contentResolver
   * @param uri        Uri pointing to the photo to get
   * @param screenSize The max size for the resulting bitmap.
   * @return a bitmap, possibly resized.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static Bitmap getImageFromGallery(Context context, Uri uri, int screenSize)
      throws FileNotFoundException, IOException
  {
    ContentResolver resolver = context.getContentResolver();
    AssetFileDescriptor afd;
    try
    {
      // A null decode result is returned as is. Only exceptions fall through to the full-size
      // MediaStore load below.
      afd = resolver.openAssetFileDescriptor(uri, "r");
      try
      {
        return decodeBitmapToSize(afd.getFileDescriptor(), screenSize);
      }
      finally
      {
        // The descriptor is closed in finally so it is released even if decoding throws.
        afd.close();
      }
    }
    catch (Exception e)
    {
      FormsLog.logError(context, "ImageCapture", "getImageFromGallery", e);
    }

    // This fallback loads the whole image with no down-sampling.
    Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
    return bitmap;
  }

  /**
   * Gets the larger edge of the current screen
   *
   * @param context
   */
  public static int getMaxScreenEdge(Context context)
  {
    // Uses the display's pixel size; for example, 1080x1920 gives 1920.
    WindowManager wm = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    //noinspection deprecation
    return Math.max(display.getWidth(), display.getHeight());
  }

  /**
   * Decodes at a quarter size, fits the bitmap to the requested box keeping its aspect ratio, then
   * rotates it upright from EXIF. Returns null if the file cannot be decoded.
   */
  public static Bitmap getResizedBitmap(String imageFileName, int reqWidth,
      int reqHeight)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // decode at a quarter of the original size
    options.inSampleSize = 4;
    Bitmap bmp = BitmapFactory.decodeFile(imageFileName, options);
    // if Bitmap is null
    if (bmp == null)
    {
      return null;
    }

    if (reqHeight > 0 && reqWidth > 0)
    {
      float ratio = (float) bmp.getWidth() / bmp.getHeight();
      // A box wider than the image keeps reqHeight and derives the width from the image ratio;
      // otherwise reqWidth is kept. For example, a 1000x750 image (ratio 1.333) with a 800x600 box
      // gives height 800/1.333 = 600.
      if ((float) reqWidth / reqHeight > ratio)
      {
        reqWidth = (int) (reqHeight * ratio);
      }
      else
      {
        reqHeight = (int) ((float) reqWidth / ratio);
      }
      bmp = Bitmap.createScaledBitmap(bmp, reqWidth, reqHeight, /* boolean filter */true);
    }

    // Rotation happens after scaling, so the box applies to the stored orientation. A 90 or 270
    // degree turn swaps the result's width and height.
    int rotation = 0;
    try
    {
      ExifInterface exif = new ExifInterface(imageFileName);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      // Flip and transpose orientations fall through, and the image stays unrotated.
      switch (orientation)
      {
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
        break;
      }
    }
    catch (Exception e)
    {
      // An EXIF read failure is logged, and the image is returned unrotated.
      FormsLog.logError(null, "ImageCapture", "getRotationFromFile(String)", e);
    }

    if (rotation != 0)
    {
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);
      bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    return bmp;
  }

  /**
   * @param context
   * @return true if this device has either a front or back facing camera
   */
  public static boolean hasCamera(Context context)
  {
    // A device with only a front camera still counts.
    PackageManager pm = context.getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
  }

  /**
   * Returns an intent object ready to launch the camera, writing the image to the given path
   * through the file provider.
   *
   * @param path    path of the file for the control
   * @param context Context
   * @return the intent to use for a camera image or null if can't be launched
   */
  public static Intent intentForImageFromCamera(String path, Context context)
  {
    File file = new File(path);

    // Registers the file for deletion when the VM exits normally.
    file.deleteOnExit();
    Uri outputFileUri = null;
    try
    {
      // The authority must match a FileProvider declared for this package with the ".provider"
      // suffix. A mismatch, or a path outside its roots, throws and is treated as a storage
      // failure.
      outputFileUri = FileProvider.getUriForFile(context,
          context.getApplicationContext().getPackageName() + ".provider", file);
    }
    catch (Exception e)
    {
      FormsLog.logErrorLocally("ImageCapture", "intentForImageFromCamera", e);
    }
    // Shows the error dialog and returns null so the caller does not launch the camera.
    if (outputFileUri == null)
    {
      showStorageAccessFailed();
      return null;
    }

    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    // The flags let the camera app read and write the output uri.
    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // On API 19 and below the intent flags do not reach the EXTRA_OUTPUT uri, so permission is
    // granted to every activity that can handle the intent.
    if (Build.VERSION.SDK_INT <= 19)
    {
      List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

      for (ResolveInfo resolveInfo : resInfoList)
      {
        String packageName = resolveInfo.activityInfo.packageName;
        context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    }
    return takePictureIntent;
  }

  /**
   * Returns an intent object ready to pick an image from the gallery.
   *
   * @return the intent to use for a gallery image
   */
  public static Intent intentForImageFromGallery()
  {
    Intent intent;
    // Lets the user choose from any app that can pick an image.
    intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    return intent;
  }

  /**
   * Builds a matrix that maps a width x height image onto a finalWidth x finalHeight target and
   * applies the EXIF orientation. For the 90/270 and transpose cases the scale factors swap,
   * because the image's width ends up along finalHeight. Each translate moves the rotated or
   * mirrored result back into positive coordinates. For example, ROTATE_90 maps x to [-finalWidth,
   * 0], and translating by finalWidth restores [0, finalWidth].
   */
  public static Matrix reorientationMatrix(final int orientation,
      final float width, final float height,
      final float finalWidth, final float finalHeight)
  {
    final Matrix matrix = new Matrix();
    switch (orientation)
    {
    case ExifInterface.ORIENTATION_UNDEFINED:
    case ExifInterface.ORIENTATION_NORMAL:
      matrix.setScale(finalWidth / width, finalHeight / height);
      break;
    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
      matrix.setScale(finalWidth / width, finalHeight / height);
      matrix.postScale(-1, 1);
      matrix.postTranslate(finalWidth, 0);
      break;
    case ExifInterface.ORIENTATION_ROTATE_180:
      matrix.setScale(finalWidth / width, finalHeight / height);
      matrix.postRotate(180);
      matrix.postTranslate(finalWidth, finalHeight);
      break;
    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
      matrix.setScale(finalWidth / width, finalHeight / height);
      matrix.postScale(1, -1);
      matrix.postTranslate(0, finalHeight);
      break;
    case ExifInterface.ORIENTATION_TRANSPOSE:
      matrix.setScale(finalHeight / width, finalWidth / height);
      matrix.postRotate(90);
      matrix.postScale(-1, 1);
      break;
    case ExifInterface.ORIENTATION_ROTATE_90:
      matrix.setScale(finalHeight / width, finalWidth / height);
      matrix.postRotate(90);
      matrix.postTranslate(finalWidth, 0);
      break;
    case ExifInterface.ORIENTATION_TRANSVERSE:
      matrix.setScale(finalHeight / width, finalWidth / height);
      matrix.postRotate(270);
      matrix.postScale(-1, 1);
      matrix.postTranslate(finalWidth, finalHeight);
      break;
    case ExifInterface.ORIENTATION_ROTATE_270:
      matrix.setScale(finalHeight / width, finalWidth / height);
      matrix.postRotate(270);
      matrix.postTranslate(0, finalHeight);
      break;
    // Unknown values return the identity matrix, with no scaling.
    default:
      break;
    }

    // return the transformation matrix
    return matrix;
  }

  /**
   * Sets inSampleSize to the rounded ratio of the larger edge to screenSize. For example,
   * 4000x3000 at 1920 gives max(round(2.08), round(1.56)) = 2, so the image decodes at 2000x1500.
   * The decoder rounds values that are not powers of two down.
   */
  public static void scaleBitmapDecodeOptions(final BitmapFactory.Options outOptions, final int screenSize)
  {
    // Raw height and width of image
    final int outHeight = outOptions.outHeight;
    final int outWidth = outOptions.outWidth;
    int sampleSize = 1;

    if (screenSize != NO_IMAGE_SCALING && (outWidth >= screenSize || outHeight >= screenSize))
    {
      final int widthRatio = Math.round((float) outWidth / (float) screenSize);
      final int heightRatio = Math.round((float) outHeight / (float) screenSize);

      sampleSize = Math.max(widthRatio, heightRatio);
    }

    outOptions.inSampleSize = sampleSize;
    // Must be cleared so the next decode produces pixels instead of just bounds.
    outOptions.inJustDecodeBounds = false;
    outOptions.inPurgeable = true;
    outOptions.inInputShareable = true;
  }

  public static void showStorageAccessFailed()
  {
    // Dialog creation and display are queued onto the UI thread through BaseActivity.
    BaseActivity.queueOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        AlertDialog.Builder builder = Utils.getAlertDialogBuilder(
            FormsApplication.getAppContext());
        builder.setTitle(R.string.image_file_error_title);
        builder.setMessage(R.string.image_file_error_message);
        builder.setNeutralButton(R.string.image_file_error_button, null);
        BaseActivity.showDialog(builder.create(),
            "ImageCapture",
            "showStorageAccessFailed");
      }
    });
  }

  /**
   * Reads MediaStore's ORIENTATION degrees for a content uri and maps them to EXIF constants.
   * Returns 0 when the value is unmatched or the cursor is empty. Any failure, including a null
   * cursor, is logged and also gives 0.
   */
  public static int getExifOrientation(Context context, Uri imageUri)
  {
    try
    {
      ContentResolver resolver = context.getContentResolver();
      String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
      Cursor cur = resolver.query(imageUri, orientationColumn, null, null, null);
      try
      {
        if (cur.getCount() >= 1)
        {
          cur.moveToFirst();
          int orientation = cur.getInt(0);
          switch (orientation)
          {
          case 0:
            return ExifInterface.ORIENTATION_NORMAL;
          case 90:
            return ExifInterface.ORIENTATION_ROTATE_90;
          case 180:
            return ExifInterface.ORIENTATION_ROTATE_180;
          case 270:
            return ExifInterface.ORIENTATION_ROTATE_270;
          default:
            return 0;
          }
        }
      }
      finally
      {
        cur.close();
      }
    }
    catch (Exception e)
    {
      FormsLog.logErrorLocally("ImageCapture", "getExifOrientation",
          "Failed to get image orientation for gallery image: " + e.getClass().getName() +
              " - " + e.getMessage());
    }
    return 0;
  }
}
