/*
 * Wraps the map service's HTTP endpoints and the local Minecraft worlds folder in RxJava
 * Observables, so nothing runs until a caller subscribes. Each public method does its blocking
 * work inside Observable.create, subscribed on the io scheduler and delivered on the Android main
 * thread. Replies go through the shared OkHttp client or UrlFetcher, and JSON becomes Map objects
 * via parseMapList and parseMap. Liked maps live in preferences under "mapRating" plus the id,
 * written by likeMap and clearMapLike and read back by getLikedMaps. downloadMap saves a zip into
 * the worlds folder, which importMap then unpacks and renames; any failure is printed, sent to
 * ErrorReporter and passed to onError.
 */
package me.jallarix.mapsforminecraftpelite.api;

import android.content.SharedPreferences;
import android.os.Environment;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.jallarix.mapsforminecraftpelite.Map;
import me.jallarix.mapsforminecraftpelite.MapsForMinecraftPe;
import me.jallarix.mapsforminecraftpelite.MapZipper;
import me.jallarix.mapsforminecraftpelite.reporting.ErrorReporter;
import me.jallarix.mapsforminecraftpelite.exceptions.NoMapsFoundException;
import me.jallarix.network.FileDownloader;
import me.jallarix.network.UrlFetcher;
import me.jallarix.util.LevelNameEditor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapApi {

  public static final String TAG = MapApi.class.getName();

  /**
   * Content types for the two file parts that submitMap uploads: the map zip and its preview
   * image.
   */
  private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
  private static final MediaType MEDIA_TYPE_ZIP = MediaType.parse("application/zip");

  // HTTP client with a 20 MiB response cache
  private static final OkHttpClient client = new OkHttpClient.Builder()
      .cache(new Cache(MapsForMinecraftPe.cacheDir, 20 * 1024 * 1024))
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build();

  /**
   * Reads the JSON array stored under listName and turns each element into a Map in server order;
   * a missing key or a non-object element throws JSONException, and an empty array gives an empty
   * list, which callers check themselves.
   */
  private static List<Map> parseMapList(final JSONObject jsonObject,
      final String listName) throws JSONException {
    final JSONArray jsonArray = jsonObject.getJSONArray(listName);
    final List<Map> resultMaps = new ArrayList<>(jsonArray.length());
    for (int i = 0; i < jsonArray.length(); i++) {
      resultMaps.add(parseMap(jsonArray.getJSONObject(i)));
    }
    return resultMaps;
  }

  private static Map parseMap(final JSONObject jsonObject) throws JSONException {
    return Map.fromJson(jsonObject);
  }

  /**
   * Lists the maps linked to a device id. An error flag with HTTP 404 and a successful reply with
   * an empty "maps" array both end in NoMapsFoundException, so callers can tell "nothing
   * submitted" apart from other failures, which surface as a JSONException holding the whole
   * reply.
   */
  public static Observable<List<Map>> getMyMaps(final String uniqueDeviceId) {
    return Observable.create(new Observable.OnSubscribe<List<Map>>() {
      @Override
      public void call(Subscriber<? super List<Map>> subscriber) {
        try {
          final String url =
              "https://api.maps-service.example/3.9/dynamic/myMaps.php?udi=" + uniqueDeviceId;
          final Request request = new Request.Builder().get().url(url).build();
          final Response okHttpResponse = client.newCall(request).execute();
          final ResponseBody responseBody = okHttpResponse.body();
          // The body is parsed as JSON whatever the status code, so the reply's own error flag,
          // together with the status, decides the outcome.
          final JSONObject responseJson = new JSONObject(responseBody.string());
          if (responseJson.has("error") && responseJson.getBoolean("error")) {
            if (okHttpResponse.code() == 404) {
              throw new NoMapsFoundException("no maps");
            }
            throw new JSONException(
                "Error in response: " + responseJson.toString());
          } else {
            final List<Map> maps = parseMapList(responseJson, "maps");
            if (maps.size() == 0) {
              throw new NoMapsFoundException("no maps");
            }
            subscriber.onNext(maps);
          }
          // Reached only when nothing was thrown, so completion always follows exactly one onNext.
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Takes preference entries as a plain map and fetches every map whose "mapRating<id>" entry
   * reads as true, one request at a time in the map's iteration order; key "mapRating42" with
   * value true leads to fetchMapInfo("42"). Entries left by clearMapLike hold false and are
   * skipped. No liked map gives NoMapsFoundException, and a single failed fetch fails the whole
   * list.
   */
  public static Observable<List<Map>> getLikedMaps(final java.util.Map<String, ?> sharedPreferences) {
    return Observable.create(new Observable.OnSubscribe<List<Map>>() {
      @Override
      public void call(Subscriber<? super List<Map>> subscriber) {
        try {
          final List<Map> maps = new ArrayList<>();
          for (final String key : sharedPreferences.keySet()) {
            // parseBoolean on the value's text accepts only "true", ignoring case, so any other
            // value under a matching key counts as not liked.
            if (key.startsWith("mapRating") && Boolean
                .parseBoolean(sharedPreferences.get(key).toString())) {
              // replace strips every occurrence of the prefix, not only the leading one, to
              // recover the id.
              maps.add(fetchMapInfo(key.replace("mapRating", "")));
            }
          }
          if (maps.size() == 0) {
            throw new NoMapsFoundException("no maps");
          }
          subscriber.onNext(maps);
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Shortcut for the first page of a listing.
   */
  public static Observable<List<Map>> getMapList(final String option) {
    return getMapListPage(option, 1);
  }

  /**
   * Fetches one page of the listing chosen by option; pages are 1-based and 50 maps long, with the
   * same error and empty-result rules as getMyMaps.
   */
  public static Observable<List<Map>> getMapListPage(final String option, final int page) {
    return Observable.create(new Observable.OnSubscribe<List<Map>>() {
      @Override
      public void call(Subscriber<? super List<Map>> subscriber) {
        try {
          // The page becomes an offset: page 1 gives after=0, page 3 gives after=(3-1)*50=100; the
          // option is URL-encoded as UTF-8.
          final String url =
              "https://api.maps-service.example/3.9/partial/list.php?option=" + URLEncoder
                  .encode(option, "utf-8") + "&after=" + ((page - 1) * 50);
          final Request request = new Request.Builder().get().url(url).build();
          final Response okHttpResponse = client.newCall(request).execute();
          final ResponseBody responseBody = okHttpResponse.body();
          final JSONObject responseJson = new JSONObject(responseBody.string());
          if (responseJson.has("error") && responseJson.getBoolean("error")) {
            if (okHttpResponse.code() == 404) {
              throw new NoMapsFoundException("no maps");
            }
            throw new JSONException(
                "Error in response: " + responseJson.toString());
          } else {
            final List<Map> maps = parseMapList(responseJson, "maps");
            if (maps.size() == 0) {
              throw new NoMapsFoundException("no maps");
            }
            subscriber.onNext(maps);
          }
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Searches by keywords with the same error and empty-result rules as the listings, except that
   * onCompleted is called inside the success branch.
   */
  public static Observable<List<Map>> searchMaps(final String keywords) {
    return Observable.create(new Observable.OnSubscribe<List<Map>>() {
      @Override
      public void call(Subscriber<? super List<Map>> subscriber) {
        try {
          final String url =
              "https://api.maps-service.example/3.9/partial/search.php?keywords=" + URLEncoder
                  .encode(keywords, "utf-8");
          final Request request = new Request.Builder().get().url(url).build();
          final Response okHttpResponse = client.newCall(request).execute();
          final ResponseBody responseBody = okHttpResponse.body();
          // the body can only be read once, so keep it for the error message
          final String responseText = responseBody.string();
          try {
            final JSONObject responseJson = new JSONObject(responseText);
            if (responseJson.has("error") && responseJson.getBoolean("error")) {
              if (okHttpResponse.code() == 404) {
                throw new NoMapsFoundException("no maps");
              }
              throw new JSONException(
                  "Error in response: " + responseJson.toString());
            } else {
              final List<Map> maps = parseMapList(responseJson, "maps");
              if (maps.size() == 0) {
                throw new NoMapsFoundException("no maps");
              }
              subscriber.onNext(maps);
              subscriber.onCompleted();
            }
          } catch (final JSONException e) {
            throw new JSONException(
                "fetch for search threw JSON exception. Response: " + responseText);
          }
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Fetches a single map's details through fetchMapInfo and emits it once.
   */
  public static Observable<Map> getMap(final String mapId) {
    return Observable.create(new Observable.OnSubscribe<Map>() {
      @Override
      public void call(Subscriber<? super Map> subscriber) {
        try {
          subscriber.onNext(fetchMapInfo(mapId));
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Downloads the map's zip into the worlds folder on external storage, named after the map, where
   * importMap with that name unpacks it. Emits false when FileDownloader reports failure without
   * throwing. Only after a successful download is download.php called with the map id; if that
   * call throws, the subscriber gets onError even though the file is already saved.
   */
  public static Observable<Boolean> downloadMap(final Map map) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(final Subscriber<? super Boolean> subscriber) {
        try {
          final File folder = new File(
              Environment.getExternalStorageDirectory() + File.separator + "games" + File.separator
                  + "com.mojang" + File.separator + "minecraftWorlds");
          // mkdirs creates every missing folder in the games/com.mojang/minecraftWorlds chain.
          if (!folder.exists()) {
            folder.mkdirs();
          }
          // The map name comes from the server, so it goes through resolveInFolder, which throws
          // instead of returning a path outside the worlds folder.
          final File file = resolveInFolder(folder, map.getName() + ".zip");

          final String downloadUrl = map.getDownloadUrl();
          final boolean result = new FileDownloader(downloadUrl).download(file);
          if (result) {
            final String url =
                "https://api.maps-service.example/3.9/dynamic/download.php?id=" + map.getId();
            final Request request = new Request.Builder().get().url(url).build();
            // The reply is not used; only a thrown error changes the outcome.
            client.newCall(request).execute();
          }
          subscriber.onNext(result);
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Unpacks <mapName>.zip from the worlds folder into that folder and emits a status code: 2 when
   * unzipping fails, 0 when it succeeds. After a successful unzip it writes mapName into the root
   * folder's levelname.txt and level.dat; failures in that renaming step are reported but still
   * give 0. The zip is deleted in both cases, so importing the same name again needs a fresh
   * download.
   */
  public static Observable<Integer> importMap(final String mapName) {
    return Observable.create(new Observable.OnSubscribe<Integer>() {
      @Override
      public void call(Subscriber<? super Integer> subscriber) {
        try {
          final File folder = new File(
              Environment.getExternalStorageDirectory() + File.separator + "games" + File.separator
                  + "com.mojang" + File.separator + "minecraftWorlds");
          if (!folder.exists()) {
            folder.mkdirs();
          }
          final File file = resolveInFolder(folder, mapName + ".zip");
          final MapZipper unZipper = new MapZipper();
          final boolean result = unZipper.unzip(file, folder);
          if (!result) {
            subscriber.onNext(2);
          } else {
            try {
              // The root folder name is read from the zip itself, so the zip must still exist here
              // and is deleted only afterwards.
              final String rootFolderName = unZipper.getRootFolderName(file);
              if (rootFolderName != null) {
                // levelname.txt is created if missing and overwritten with the full, uncapped
                // name.
                final File levelName = resolveInFolder(folder, rootFolderName + "/levelname.txt");
                if (!levelName.exists()) {
                  levelName.createNewFile();
                }
                final PrintWriter out = new PrintWriter(levelName);
                out.write(mapName);
                out.close();
              }
              // level.dat gets the capped name through writeLevelName, and only if the archive
              // contained one.
              final File levelDat = resolveInFolder(folder, rootFolderName + "/level.dat");
              if (levelDat.exists()) {
                writeLevelName(levelDat, mapName);
              }
            } catch (final Exception e) {
              e.printStackTrace();
              ErrorReporter.reportError(e);
            }
            subscriber.onNext(0);
          }
          // delete leftover zip from unzipping process
          file.delete();
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Marks a map liked by storing true under "mapRating" plus the id; commit writes synchronously,
   * which runs on the io scheduler here. Emits true whatever commit returns.
   */
  public static Observable<Boolean> likeMap(final String mapId,
      final SharedPreferences sharedPreferences) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          sharedPreferences.edit().putBoolean("mapRating" + mapId, true).commit();
          subscriber.onNext(true);
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Stores false rather than removing the key; getLikedMaps then skips the entry because its value
   * parses as false.
   */
  public static Observable<Boolean> clearMapLike(final String mapId,
      final SharedPreferences sharedPreferences) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          sharedPreferences.edit().putBoolean("mapRating" + mapId, false).commit();
          subscriber.onNext(true);
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Loads related.php for the map and emits its "similar" array; unlike the listings there is no
   * empty check, so an empty array arrives as an empty list.
   */
  public static Observable<List<Map>> getSimilarMaps(final String mapId) {
    return Observable.create(new Observable.OnSubscribe<List<Map>>() {
      @Override
      public void call(Subscriber<? super List<Map>> subscriber) {
        try {
          final String url =
              "https://api.maps-service.example/3.9/partial/related.php?id=" + mapId;
          try {
            final JSONObject responseJson = new JSONObject(
                new UrlFetcher(MapsForMinecraftPe.cacheDir, url).fetch().getBody());
            subscriber.onNext(parseMapList(responseJson, "similar"));
            subscriber.onCompleted();
          } catch (final JSONException e) {
            throw new JSONException(
                "fetch similar for id threw JSON exception. Triggered by " + url);
          }
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Same request as getSimilarMaps, reading the "moreBy" array instead; an empty array is emitted
   * as an empty list.
   */
  public static Observable<List<Map>> getMoreByAuthor(final String mapId) {
    return Observable.create(new Observable.OnSubscribe<List<Map>>() {
      @Override
      public void call(Subscriber<? super List<Map>> subscriber) {
        try {
          final String url =
              "https://api.maps-service.example/3.9/partial/related.php?id=" + mapId;
          try {
            final JSONObject responseJson = new JSONObject(
                new UrlFetcher(MapsForMinecraftPe.cacheDir, url).fetch().getBody());
            subscriber.onNext(parseMapList(responseJson, "moreBy"));
            subscriber.onCompleted();
          } catch (final JSONException e) {
            throw new JSONException(
                "fetch more by id threw JSON exception. Triggered by " + url);
          }
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Asks the service to cancel a submission by map id and device id and emits true when the
   * reply's "error" field is false; a reply without that field throws JSONException and ends in
   * onError.
   */
  public static Observable<Boolean> cancelSubmission(final String mapId,
      final String uniqueDeviceId) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {
        try {
          final String url =
              "https://maps-service.example/projects/mapsforminecraftpe/3.9/dynamic/cancel.php?id=" + mapId
                  + "&udi=" + uniqueDeviceId;
          final JSONObject responseJson = new JSONObject(
              new UrlFetcher(MapsForMinecraftPe.cacheDir, url).fetch().getBody());
          subscriber.onNext(!responseJson.getBoolean("error"));
          subscriber.onCompleted();
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Uploads a new map as a multipart form: the folder is zipped beside itself, then name,
   * description, category, zip and image are always sent, while device id, creator and YouTube
   * fields are added only when non-null. Emits the parsed JSON reply as it is, leaving its meaning
   * to the caller; a reply that is not JSON becomes a JSONException holding the raw text.
   */
  public static Observable<JSONObject> submitMap(final String mapName,
      final String mapDescription, final String mapCategory, final String mapCreator,
      final String mapYoutube, final File mapFolder, final File mapImage,
      final String uniqueDeviceId) {
    return Observable.create(new Observable.OnSubscribe<JSONObject>() {
      @Override
      public void call(Subscriber<? super JSONObject> subscriber) {
        try {
          // zip the map folder next to it for the upload, deleted once sent
          final File mapZip = new File(mapFolder.getParentFile(), mapFolder.getName() + ".zip");
          // MapZipper.zip signals failure by returning false, which is turned into an IOException
          // so it reaches onError.
          final boolean result = new MapZipper().zip(mapFolder, mapZip);
          if (!result) {
            throw new IOException("failed to zip the map folder");
          }
          final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
              .setType(MultipartBody.FORM)
              .addFormDataPart("mapName", mapName)
              .addFormDataPart("mapDescription", mapDescription)
              .addFormDataPart("mapCategory", mapCategory)
              .addFormDataPart("mapFile", mapZip.getName(), RequestBody.create(MEDIA_TYPE_ZIP, mapZip))
              .addFormDataPart("mapImage", mapImage.getName(), RequestBody.create(MEDIA_TYPE_PNG, mapImage));
          if (uniqueDeviceId != null) {
            multipartBuilder.addFormDataPart("uniqueDeviceId", uniqueDeviceId);
          }
          if (mapCreator != null) {
            multipartBuilder.addFormDataPart("mapCreator", mapCreator);
          }
          if (mapYoutube != null) {
            multipartBuilder.addFormDataPart("mapYoutube", mapYoutube);
          }
          final Request request = new Request.Builder()
              .url("https://maps-service.example/projects/mapsforminecraftpe/3.9/dynamic/submit.php")
              .post(multipartBuilder.build())
              .build();
          final Response response = client.newCall(request).execute();
          // attempts to clean up by deleting zip
          mapZip.delete();
          // the body can only be read once, so keep it for the error message
          final String responseText = response.body().string();
          try {
            subscriber.onNext(new JSONObject(responseText));
            subscriber.onCompleted();
          } catch (final JSONException e) {
            throw new JSONException(
                "submit threw JSON exception. Response: " + responseText);
          }
        } catch (final Throwable e) {
          e.printStackTrace();
          ErrorReporter.reportError(e);
          subscriber.onError(e);
        }
      }
    })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Blocking helper for getMap and getLikedMaps: loads info.php for one id through UrlFetcher and
   * parses the whole reply as one map. It must run off the main thread, and JSON errors propagate
   * to the caller's catch.
   */
  private static Map fetchMapInfo(final String mapId) throws JSONException {
    final String url = "https://api.maps-service.example/3.9/partial/info.php?id=" + mapId;
    final JSONObject responseJson = new JSONObject(
        new UrlFetcher(MapsForMinecraftPe.cacheDir, url).fetch().getBody());
    return parseMap(responseJson);
  }

  /**
   * Builds folder/name and throws IOException unless its canonical path, with ".." and links
   * resolved, lies inside the folder. With a folder at /x/minecraftWorlds, "My Map.zip" passes,
   * while "../My Map.zip" resolves to /x/My Map.zip and is rejected. The trailing separator on the
   * base stops a sibling such as /x/minecraftWorlds2 from passing the prefix test.
   */
  private static File resolveInFolder(final File folder, final String name) throws IOException {
    final File file = new File(folder.getAbsolutePath(), name);
    final String base = folder.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("map file name points outside the worlds folder: " + name);
    }
    return file;
  }

  /**
   * Caps the name at 20 characters before writing it into level.dat: a 25-character name becomes
   * its first 17 characters plus "...", 20 in all, while a name of exactly 20 is kept whole.
   */
  private static void writeLevelName(final File levelDat, final String levelName)
      throws IOException {
    String cappedLevelName = levelName;
    if (levelName.length() > 20) {
      cappedLevelName = levelName.substring(0, 17) + "...";
    }
    LevelNameEditor.replaceLevelName(levelDat, cappedLevelName);
  }

}
