/*
 * Builds an osmdroid tile provider that serves tiles from a local file cache, a network downloader
 * and zip tile archives, in that list order. At construction it walks the bundled assets under
 * "map" for .zip files. It copies each one under Globals.SDCARD_PATH/tilemapviewer when the
 * asset's .txt version text differs from the copy there. It then collects every .zip file under
 * the map source directory for an archive provider that shares the downloader's TileWriter.
 * getMapTile checks the cache and starts an asynchronous provider chain; completed requests
 * schedule a redraw of the MapView given to setMapView.
 */
package jp.syravia.map.osm.tileprovider;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.syravia.CacheFileManager;
import jp.syravia.kodairabousai.Globals;
import jp.syravia.map.osm.tileprovider.modules.MapTileDownloader;
import jp.syravia.map.osm.tileprovider.modules.MapTileFileAssetsArchiveProvider;
import jp.syravia.map.osm.tileprovider.modules.MapTileFilesystemProvider;
import jp.syravia.map.osm.tileprovider.modules.TileWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapTileProviderAssets extends MapTileProviderArray implements IMapTileProviderCallback {

	// ===========================================================
	// Statics
	// ===========================================================

	private static final Logger logger = LoggerFactory.getLogger(MapTileProviderAssets.class);


	/****************************************************************************************************************
	 * ロガー表示用 TAG とします。
	 */
	private static final String LOG_TAG = "MapTileProviderAssets";


	// ===========================================================
	// Fields
	// ===========================================================

	private MapView mapView;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MapTileProviderAssets(final Context onlineContext, final Context offlineContext) {
		this(onlineContext, offlineContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	public MapTileProviderAssets(final Context onlineContext, final Context offlineContext, final ITileSource aTileSource) {
		// onlineContext is used only for the CacheFileManager calls; offlineContext supplies the
		// receiver, the network check and the assets.
		this(onlineContext, offlineContext, new SimpleRegisterReceiver(offlineContext), new NetworkAvailabliltyCheck(offlineContext), aTileSource);
	}

	public MapTileProviderAssets(final Context onlineContext, final Context offlineContext, final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource aTileSource) {
		super(aTileSource, pRegisterReceiver);

		TileWriter tileWriter = new TileWriter();

		MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, aTileSource);
		// The list order filesystem, downloader, archive is the order in which each request state
		// is given its providers.
		mTileProviderList.add(fileSystemProvider);

		final MapTileDownloader downloaderProvider = new MapTileDownloader(aTileSource, tileWriter, aNetworkAvailablityCheck);
		mTileProviderList.add(downloaderProvider);

		for (String archiveName : listArchives(offlineContext.getAssets(), "map")) {
			// Example: asset map/a.zip is copied to <sdcard>/tilemapviewer/map/a.zip, while the
			// scan below reads the map source directory.
			String fullPath = copyAssetFile(onlineContext, offlineContext.getAssets(), archiveName, "tilemapviewer");
			Log.d(LOG_TAG, String.format("Archive zip file copied into map source directory %s", fullPath));
		}

		// Scan local file system for archives.
		File mapDirectory = new File(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH);
		if( mapDirectory.exists() == false){
			// ディレクトリを作成します。
			final boolean mkDirResult = mapDirectory.mkdirs();
			if (mkDirResult){
				logger.debug("Directory created: " + mapDirectory.getAbsolutePath());
			}
		}

		// Recursive search for every .zip file; unlike the MBTiles variant, there is no filter on
		// the tile source name.
		Collection<File> zipFilesCollection = FileUtils.listFiles(mapDirectory, new String[] {"zip" }, true);
		Set<IArchiveFile> archives = new HashSet<IArchiveFile>();

		for (File zipFile: zipFilesCollection) {
			IArchiveFile archive = ArchiveFileFactory.getArchiveFile(zipFile);
			if (archive != null) {
				archives.add(archive);
			}
			Log.d(LOG_TAG, String.format("Archive zip file %s added to map source ", zipFile.getPath()));
		}
		Log.d(LOG_TAG, String.format("%s archive zip files will be used as source", archives.size()));

		MapTileModuleProviderBase archiveProvider;
		if (archives.size() > 0) {
			final IArchiveFile[] archiveArray = archives.toArray(new IArchiveFile[archives.size()]);
			// The same TileWriter instance the downloader uses is handed to the archive provider.
			archiveProvider = new MapTileFileAssetsArchiveProvider(pRegisterReceiver, aTileSource, archiveArray, tileWriter);
		}
		else {
			// With no zip found the provider is still added, given null instead of an array.
			archiveProvider = new MapTileFileAssetsArchiveProvider(pRegisterReceiver, aTileSource, null, tileWriter);
		}
		mTileProviderList.add(archiveProvider);
	}


	public static List<String> listArchives(final AssetManager assets,
			final String aPath) {
		final List<String> archives = new ArrayList<String>();

		try {
			String[] children = assets.list(aPath);
			// A null or empty listing yields the empty list.
			if(children == null || children.length <= 0){
				return archives;
			}
			for (String rawName : children) {
				if (isZip(rawName)) {
					archives.add(aPath + "/" + rawName);
				} else if (isDirectory(rawName)) {
					archives.addAll(listArchives(assets,aPath + "/" + rawName));
				}
			}
		} catch (IOException e) {
			// Paths collected before the failure are kept; a failing subdirectory drops only its
			// own entries.
			Log.w(LOG_TAG, String.format("List error: can't list %s, exception %s", aPath, Log.getStackTraceString(e)));
		} catch (Exception e) {
			Log.w(LOG_TAG, String.format("List error: can't list %s, exception %s", aPath, Log.getStackTraceString(e)));
		}

		return archives;
	}

	private static boolean isZip(final String aFileName) {
		if (aFileName.endsWith(".zip")) {
			return true;
		}
		return false;
	}

	/**
	 * "a.zip" has its last dot at 1, which is length-4, so it is not a directory; "tiles" gives -1
	 * against 1 and is descended into.
	 */
	private static boolean isDirectory(final String aFileName) {
		final int length = aFileName.length();
		// 拡張子を持たない場合、ディレクトリ名とみなします。
		if ( aFileName.lastIndexOf(".") != (length-4) )
		{
			return true;
		}
		return false;
	}


	/**
	 * copyAssetFile
	 * @param online
	 * @param assets
	 * @param aAssetFileName
	 * @param aDirectory
	 * @return String fullPath
	 */
	private static String copyAssetFile(final Context online,final AssetManager assets, final String aAssetFileName, final String aDirectory) {

		// Example: asset map/a.zip with aDirectory tilemapviewer gives
		// <sdcard>/tilemapviewer/map/a.zip, with version file map/a.txt copied beside it.
		String fullPath = Globals.SDCARD_PATH + "/" + aDirectory + "/" + aAssetFileName;
		File fullFile = new File(fullPath);
		String assetVersionName = aAssetFileName.replace(".zip", ".txt");
		// ディレクトリ + assetVersionName
		final String fullVersionName = Globals.SDCARD_PATH + "/" + aDirectory + "/" + assetVersionName;



		// The differing start values make a failed read count as a mismatch. For example, a
		// missing copied version file leaves text2 at "text2", unless the asset text is exactly
		// that.
		String text1 = "text1";
		String text2 = "text2";
		try {
			// アセットのバージョンテキストを読み込みます。
			InputStream assetInputStream = assets.open(assetVersionName);
			InputStreamReader inputStreamReader = new InputStreamReader(assetInputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);

			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
			reader.close();
			text1 = stringBuilder.toString();
			assetInputStream.close();

			// 既にコピーされたテキストファイルを読み込みます。
			FileReader fileReader = new FileReader(Globals.SDCARD_PATH + "/" + aDirectory + "/" + assetVersionName);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String temp = null;
			StringBuilder builder = new StringBuilder();
			while ((temp = bufferedReader.readLine()) != null) {
				builder.append(temp);
			}
			bufferedReader.close();
			text2 = builder.toString();
			fileReader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Copies when the zip is absent or the two version texts differ.
		if (fullFile.exists() != true || text1.equals(text2) != true) {

			Log.i(LOG_TAG, " update zip tiles "  + text2);

			// The paths handed to CacheFileManager are fixed kodairabousai names under the map
			// source directory, not derived from aAssetFileName or fullPath.
			CacheFileManager cacheFileManager = new CacheFileManager();
			/**
			 * zipFile の削除
			 */
			cacheFileManager.deleteCacheFile(online, Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/map/" + "kodairabousai" + ".zip");
			cacheFileManager.deleteCacheFile(online, Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/map/" + "kodairabousai" + ".txt");
			/**
			 *  CacheDirectory の削除
			 */
			cacheFileManager.deleteCacheDir(online, Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/tiles/" + "kodairabousai");


			Log.d(LOG_TAG,String.format("Copy %s map archive in assets into %s", aAssetFileName, fullPath));

			InputStream zipInput = null;
			OutputStream zipOutput = null;
			InputStream textInput = null;
			OutputStream textOutput = null;
			try {
				// An InterruptedException from either sleep lands in the Exception catch below.
				Thread.sleep(1000);

				File fullPathDirectory = fullFile.getParentFile();
				if( fullPathDirectory.exists() == false){
					// ディレクトリを作成します。
					final boolean mkDirResult = fullPathDirectory.mkdirs();
					if (mkDirResult){
						Log.d(LOG_TAG, "Directory created: " + fullPathDirectory.getAbsolutePath());
					}
				}

				zipInput = assets.open(aAssetFileName, AssetManager.ACCESS_STREAMING);
				zipOutput = new FileOutputStream(fullPath);


				copyFile(zipInput, zipOutput);
				// Flush and sync push the zip to storage before the version text is written.
				zipOutput.flush();
				((FileOutputStream)zipOutput).getFD().sync();
				Thread.sleep(1000);
				zipOutput.close();
				zipInput.close();

				// The version text is written only after the zip is closed, so a failed zip copy
				// leaves no matching version file and the next construction copies again.
				textInput = assets.open(assetVersionName);
				textOutput = new FileOutputStream(fullVersionName);

				copyFile(textInput, textOutput);
				textOutput.flush();
				((FileOutputStream)textOutput).getFD().sync();
				textOutput.close();
				textInput.close();
			} catch (Exception e) {
				Log.w(LOG_TAG,"Exception during copyAssetFile: " + Log.getStackTraceString(e));
				logger.warn(fullPath);
				// An archive copied part-way is removed, so that the directory scan does not use it.
				if (textInput == null) {
					// textInput is null until the version asset opens, so only failures up to and
					// including that open delete the zip.
					fullFile.delete();
				}
			} finally {
				IOUtils.closeQuietly(zipInput, zipOutput, textInput, textOutput);
			}
		}

		// The destination path is returned whether or not the copy succeeded.
		return fullPath ;

	}

	/**
	 * Plain 1024-byte copy loop with no flush or close; callers flush, sync and close the streams
	 * themselves.
	 */
	private static void copyFile(final InputStream pInputStream, final OutputStream pOutputStream) throws IOException {
		final byte[] buffer = new byte[1024];
		int c;
		while ((c = pInputStream.read(buffer)) != -1) {
			pOutputStream.write(buffer, 0, c);
		}
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void mapTileRequestCompleted(MapTileRequestState pState, final Drawable pDrawable) {
		// After the base class handles the request, a redraw is posted 100 ms later, but only when
		// a view was set.
		super.mapTileRequestCompleted(pState, pDrawable);

		logger.debug("mapTileRequestCompleted");

		if(this.mapView != null){
			final long progressiveDrawWaitTime = 100;
			this.mapView.postInvalidateDelayed(progressiveDrawWaitTime);
		}
	}

	/**
	 * Gets a Drawable for a map tile. If the tile can't be found then return null. More information
	 * here {@see MapTileModuleProviderBase#getMapTile(MapTile)}.
	 *
	 * The tile is search for, first by looking in the tile cache, and then by delegating to
	 * the tile providers.
	 *
	 * @param pTile
	 *            the tile to look for
	 * @return a Drawable for the tile
	 */
	@Override
	public Drawable getMapTile(final MapTile pTile) {

		// A cached tile that has not expired is returned at once. Otherwise a load starts, unless
		// that tile is already in mWorking.
		final Drawable tile = mTileCache.getMapTile(pTile);
		if (tile != null && !ExpirableBitmapDrawable.isDrawableExpired(tile)) {
			return tile;
		} else {

			boolean alreadyInProgress = false;

			synchronized (mWorking) {
				alreadyInProgress = mWorking.containsKey(pTile);
			}

			if (!alreadyInProgress) {
				MapTileRequestState state;
				// The provider list is copied under its lock, giving the request a fixed provider
				// order.
				synchronized (mTileProviderList) {
					state = new MapTileRequestState(pTile,
							mTileProviderList.toArray(
									new MapTileModuleProviderBase[mTileProviderList.size()]), this);
				}

				synchronized (mWorking) {
					// A second check under the lock catches another thread adding the same tile
					// since the first check; that caller gets null.
					if (mWorking.containsKey(pTile)) { // not sure if this check is needed
						return null;
					}
					mWorking.put(pTile, state);
				}

				// With no suitable provider, the request is reported as failed immediately.
				MapTileModuleProviderBase provider = findNextAppropriateProvider(state);
				if (provider != null) {
					provider.loadMapTileAsync(state);
				} else {
					mapTileRequestFailed(state);
				}
			}
		}

		// The load is asynchronous, so this may return the expired cached tile or null until the
		// posted redraw asks again.
		return mTileCache.getMapTile(pTile);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public MapView getMapView() {
		return mapView;
	}

	public void setMapView(MapView mapView) {
		// Null disables the delayed redraws after completed requests.
		this.mapView = mapView;
	}

}
