/*
 * Decodes an image from a URI at reduced size to fit a requested width and height, in two passes:
 * one reads only the dimensions, and the next decodes with a sample factor derived from them.
 * android.resource URIs are resolved through the target package's resources, and all other URIs
 * are read through the content resolver. A missing package, resource or stream, or any stream
 * exception, gives null.
 */
package app.tile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.util.List;

public class BitmapLoader {

  /**
   * Takes the smaller of the rounded height and width ratios, so the decoded image keeps at least
   * about the requested size on one side. For example, 4000x3000 against 1000x1000 gives ratios 3
   * and 4, so the factor is 3.
   */
  private static int calculateInSampleSize(BitmapFactory.Options options,
      int reqWidth, int reqHeight) {
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {
      final int heightRatio = Math.round((float) height / (float) reqHeight);
      final int widthRatio = Math.round((float) width / (float) reqWidth);
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }

    return inSampleSize;
  }

  public static Bitmap loadBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
    Bitmap bitmap = null;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    String packageName = uri.getHost();
    List<String> pathSegments = uri.getPathSegments();

    if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) &&
        pathSegments != null && pathSegments.size() >= 2) {

      String resourceType = pathSegments.get(0);
      String resourceName = pathSegments.get(1);

      Context packageContext;
      try {
        packageContext = context.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
      } catch (PackageManager.NameNotFoundException e) {
        return null;
      }

      int resId = packageContext.getResources()
          .getIdentifier(resourceName, resourceType, packageName);
      if (resId == 0) {
        return null;
      }
      BitmapFactory.decodeResource(packageContext.getResources(), resId, options);

      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
      options.inJustDecodeBounds = false;

      return BitmapFactory.decodeResource(packageContext.getResources(), resId, options);
    } else {
      try (InputStream openInputStream = context.getContentResolver().openInputStream(uri)) {
        if (null == openInputStream) return null;
        BitmapFactory.decodeStream(openInputStream, null, options);
      } catch (Exception e) {
        return null;
      }

      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
      options.inJustDecodeBounds = false;

      // Reopens the URI because the bounds pass consumed the first stream.
      try (InputStream openInputStream = context.getContentResolver().openInputStream(uri)) {
        if (null != openInputStream) {
          bitmap = BitmapFactory.decodeStream(openInputStream, null, options);
        }
      } catch (Exception e) {
        return null;
      }
    }

    return bitmap;
  }
}
