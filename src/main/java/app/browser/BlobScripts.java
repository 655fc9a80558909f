/*
 * Builds JavaScript that lets native code read page blob URLs. The capture script records each
 * Blob the page turns into an object URL; the download script finds that Blob in the same window
 * map, or fetches it by XMLHttpRequest, then passes its data URL to window.via.download.
 */
package app.browser;

import android.content.Context;

public class BlobScripts {
   public static String blobDownloadScript(Context context, String requestId, String blobUrl) {
      String script = "javascript:(function(){function d(a,b){var c=new FileReader;c.readAsDataURL(b);c.onloadend=function(){window.via.download(\"__SECRET__\",a,c.result)}}function e(a){var b=new XMLHttpRequest;b.open(\"GET\",a,!0);b.responseType=\"blob\";b.onload=function(c){200==this.status&&d(a,this.response)};b.send()}key=\"via-blob-test\";(function(a){window[key]&&window[key][a]?d(a,window[key][a]):e(a)})(\"__BLOB_URL__\")})();";
      // The request id comes back as the first argument of window.via.download, so the native side
      // can match the result to its request.
      return script.replace("__SECRET__", requestId).replace("__BLOB_URL__", blobUrl);
   }

   public static String blobCaptureScript(Context context) {
      // The map check means repeated injection wraps createObjectURL only once; MediaSource
      // objects get URLs but are not recorded.
      return "(function(){if(!window[\"via-blob-test\"]){window[\"via-blob-test\"]={};var c=URL.createObjectURL;URL.createObjectURL=function(a){var b=c(a);a instanceof MediaSource||(window[\"via-blob-test\"][b]=a);return b}}})();";
   }
}
