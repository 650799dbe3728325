package android.support.v4.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class a extends android.support.v4.content.ContextCompat {
   /**
    * API 23 and up lets the system run the request. Below 23, only an activity implementing a_2
    * gets a callback, and it is posted to the main looper, so it never runs inside this call. An
    * activity implementing neither gets nothing.
    */
   public static void a(final Activity activity, final String[] permissions, final int requestCode) {
      if(Build.VERSION.SDK_INT >= 23) {
         // This hook gets the request code before requestPermissions is called.
         if(activity instanceof a.b) {
            ((a.b)activity).a(requestCode);
         }

         activity.requestPermissions(permissions, requestCode);
      } else if(activity instanceof a.a_2) {
         // Before API 23 there is no runtime request; report the current grant state instead.
         (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
               int[] grantResults = new int[permissions.length];
               PackageManager packageManager = activity.getPackageManager();
               String packageName = activity.getPackageName();
               int count = permissions.length;

               // grantResults[i] matches permissions[i]; an empty array yields an empty result.
               for(int i = 0; i < count; ++i) {
                  grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
               }

               ((a.a_2)activity).a(requestCode, permissions, grantResults);
            }
         });
      }

   }

   /**
    * Below API 23 this is always false.
    */
   public static boolean a(Activity activity, String permission) {
      return Build.VERSION.SDK_INT >= 23?activity.shouldShowRequestPermissionRationale(permission):false;
   }

   public interface a_2 {
      void a(int requestCode, String[] permissions, int[] grantResults);
   }

   public interface b {
      void a(int requestCode);
   }
}
