/*
 * Builds an osmdroid tile provider that serves tiles from a local file cache, a network downloader
 * and MBTiles archives, in that list order. At construction it walks the bundled assets under
 * "map" for .mbtiles files. It copies each one into the map source directory when the asset's
 * companion .txt version text differs from the copy already there. It then scans that directory
 * for the archive named after the tile source and hands the matches to the archive provider.
 * Requests go through getMapTile, which checks the cache and starts an asynchronous provider
 * chain; each completed request schedules a redraw of the MapView given to setMapView.
 */
package jp.syravia.map.osm.tileprovider;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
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
import jp.syravia.map.osm.tileprovider.modules.MapTileFileArchiveProvider;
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

public class MBTilesProviderAssets extends MapTileProviderArray implements IMapTileProviderCallback {

	// ===========================================================
	// Statics
	// ===========================================================
	/**
	 * ロガー
	 */
	private static final Logger logger = LoggerFactory.getLogger(MBTilesProviderAssets.class);


	/****************************************************************************************************************
	 * ロガー表示用 TAG とします。
	 */
	private static final String LOG_TAG = "MbtilesTileProviderAssets";


	// ===========================================================
	// Fields
	// ===========================================================

	private MapView mapView;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * コンストラクター
	 * @self Context onlineContext
	 * @self Context offlineContext
	 */
	public MBTilesProviderAssets(final Context onlineContext, final Context offlineContext) {
		// Falls back to osmdroid's default tile source when none is given.
		this(onlineContext, offlineContext, TileSourceFactory.DEFAULT_TILE_SOURCE);
	}

	/**
	 * コンストラクター
	 * @self Context onlineContext
	 * @self Context offlineContext
	 */
	public MBTilesProviderAssets(final Context onlineContext, final Context offlineContext, final ITileSource aTileSource) {
		// The receiver and network check are built from offlineContext, whose assets are also the
		// ones copied; onlineContext is used only for the CacheFileManager calls inside
		// copyAssetFile.
		this(onlineContext, offlineContext, new SimpleRegisterReceiver(offlineContext), new NetworkAvailabliltyCheck(offlineContext), aTileSource);
	}

	/**
	 * コンストラクター
	 * @self Context onlineContext
	 * @self Context offlineContext
	 */
	public MBTilesProviderAssets(final Context onlineContext, final Context offlineContext, final IRegisterReceiver pRegisterReceiver, final INetworkAvailablityCheck aNetworkAvailablityCheck, final ITileSource aTileSource) {
		super(aTileSource, pRegisterReceiver);

		TileWriter tileWriter = new TileWriter();

		MapTileFilesystemProvider fileSystemProvider = new MapTileFilesystemProvider(pRegisterReceiver, aTileSource);
		// Providers are added in the order filesystem, downloader, archive. getMapTile copies the
		// list in this order into each request state, so the archive provider comes last.
		mTileProviderList.add(fileSystemProvider);

		final MapTileDownloader downloaderProvider = new MapTileDownloader(aTileSource, tileWriter, aNetworkAvailablityCheck);
		mTileProviderList.add(downloaderProvider);

		// A HashSet, so the array built from it below does not keep the directory scan order.
		final Set<IArchiveFile> archives = new HashSet<IArchiveFile>();

		// Each asset path, e.g. map/area/foo.mbtiles, is copied to the same relative path under
		// the map source directory. This happens before the scan below, so freshly copied archives
		// are found by it.
		for (String archiveName : listArchives(offlineContext.getAssets(), "map")) {
			String fullPath = copyAssetFile(onlineContext, offlineContext.getAssets(), archiveName);
			Log.i(LOG_TAG, String.format("mbtiles file put into map source directory %s", fullPath));
		}

		// Scan local file system for archives.
		File mapDirectory = new File(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH);
		// The directory is created when absent; a failed mkdirs is not logged and the scan still
		// runs.
		if( mapDirectory.exists() == false){
			// ディレクトリを作成します。
			final boolean mkDirResult = mapDirectory.mkdirs();
			if (mkDirResult){
				logger.debug("Directory created: " + mapDirectory.getAbsolutePath());
			}
		}

		// Recursive search (true) for files with the mbtiles extension at any depth.
		Collection<File> zipFilesCollection = FileUtils.listFiles(mapDirectory, new String[] {"mbtiles" }, true);

		for (File zipFile: zipFilesCollection) {
			// Only a file named exactly after the tile source is used. For a source named foo, any
			// foo.mbtiles in any subdirectory matches; other copied archives are not handed to
			// this provider.
			if (zipFile.getName().equals(aTileSource.name() + ".mbtiles")) {
				IArchiveFile archive = ArchiveFileFactory.getArchiveFile(zipFile);
				if (archive != null) {
					archives.add(archive);
				}
				// Logged for every name match, even when getArchiveFile returned null and nothing
				// was added.
				Log.i(LOG_TAG, String.format("mbtiles file %s added to map source ", zipFile.getPath()));
			}
		}
		Log.i(LOG_TAG, String.format("%s mbtiles files will be used as source", archives.size()));


		MapTileModuleProviderBase archiveProvider;
		// With no matching archive the provider is still added, but it is given null instead of an
		// empty array.
		if (archives.size() > 0) {
			final IArchiveFile[] archiveArray = archives.toArray(new IArchiveFile[archives.size()]);
			archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, aTileSource, archiveArray);
		}
		else {
			archiveProvider = new MapTileFileArchiveProvider(pRegisterReceiver, aTileSource, null);
		}
		mTileProviderList.add(archiveProvider);
	}
	/**
	 * Returns asset paths prefixed with aPath, e.g. map/a/b.mbtiles, and descends into every child
	 * that isDirectory accepts.
	 */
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
				// The mbtiles test must come first: in "x.mbtiles" the last dot sits eight
				// characters from the end, so isDirectory would accept it and try to descend into
				// it.
				if (isMbtiles(rawName)) {
					archives.add(aPath + "/" + rawName);
				} else if (isDirectory(rawName)) {
					archives.addAll(listArchives(assets,aPath + "/" + rawName));
				}
			}
		} catch (IOException e) {
			// On failure the paths collected so far are still returned. Each recursive call
			// catches its own errors, so a failing subdirectory drops only its own entries.
			Log.w(LOG_TAG, String.format("List error: can't list %s, exception %s", aPath, Log.getStackTraceString(e)));
		} catch (Exception e) {
			Log.w(LOG_TAG, String.format("List error: can't list %s, exception %s", aPath, Log.getStackTraceString(e)));
		}

		return archives;
	}

	private static boolean isMbtiles(final String aFileName) {
		if (aFileName.endsWith(".mbtiles")) {
			return true;
		}
		return false;
	}

	/**
	 * Treats a name as a directory unless its last dot sits just before a three-character
	 * extension. "tiles" gives -1 against 1, so it is a directory; "a.png" gives 1 against 1, so
	 * it is not; "a.json" gives 1 against 2, so it is descended into.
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
	 * @return String fullPath
	 */
	private String copyAssetFile(final Context online,final AssetManager assets, final String aAssetFileName) {

		// Example: asset map/foo.mbtiles gives fullPath <dir>/map/foo.mbtiles, dbName foo, version
		// asset map/foo.txt and copied version file <dir>/map/foo.txt.
		String fullPath = Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/" + aAssetFileName;
		File fullFile = new File(fullPath);
		final String dbName = fullFile.getName().replace(".mbtiles", "");
		String assetVersionName = aAssetFileName.replace(".mbtiles", ".txt");
		// ディレクトリ + assetVersionName
		final String fullVersionName = Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/" + assetVersionName;



		// text1 holds the asset's version text and text2 the copied one. Lines are joined without
		// separators, so "1\n2" and "12" compare equal.
		String text1 = "";
		String text2 = "";
		// One try covers both reads. A failure reading the asset text also skips reading the copy,
		// leaving text2 at its start value.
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
			FileReader fileReader = new FileReader(Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/" + assetVersionName);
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

		if (fullFile.exists() == true && text1.equals(text2)) {
			// MBTilesファイルが存在しアセットのバージョンと既に展開したバージョンが一致する場合

			Log.i(LOG_TAG,String.format("There is the latest file : %s", fullPath));
		} else {

			// Before copying, the old archive, its version text and the per-archive tiles
			// directory (tiles/foo for foo.mbtiles) are passed to CacheFileManager's delete calls.
			CacheFileManager cacheFileManager = new CacheFileManager();
			/**
			 * MbtilesFile の削除
			 */
			cacheFileManager.deleteCacheFile(online, fullPath);

			/**
			 * DbTextVersion の削除
			 */
			cacheFileManager.deleteCacheFile(online, fullVersionName);

			/**
			 * CacheDirectory の削除
			 */
			cacheFileManager.deleteCacheDir(online, Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/tiles/" + dbName);

			Log.i(LOG_TAG,String.format("Copy %s map archive in assets into %s (%s)", aAssetFileName, fullPath, text1));

			InputStream mbtilesInput = null;
			OutputStream mbtilesOutput = null;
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

				// The archive asset is opened for sequential streaming, since it is read once from
				// start to end.
				mbtilesInput = assets.open(aAssetFileName, AssetManager.ACCESS_STREAMING);
				mbtilesOutput = new FileOutputStream(fullPath);

				copyFile(mbtilesInput, mbtilesOutput);
				// Flush and sync push the archive to storage before the version text is written.
				mbtilesOutput.flush();
				((FileOutputStream)mbtilesOutput).getFD().sync();

				Thread.sleep(1000);

				mbtilesOutput.close();
				mbtilesInput.close();

				// The version text is copied only after the archive is closed. If the archive copy
				// fails, no fresh version file exists, so the next construction sees a mismatch
				// and copies again.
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
					// textInput stays null until the version asset opens. A failure while opening
					// it also deletes the archive; a failure after it opens keeps the archive.
					fullFile.delete();
				}
			} finally {
				// Closes whatever the exception left open; streams already closed above are closed
				// again.
				IOUtils.closeQuietly(mbtilesInput, mbtilesOutput, textInput, textOutput);
			}
		}

		// The destination path is returned whether or not the copy succeeded.
		return fullPath ;

	}

	/**
	 * obb ファイルを mbtiles ファイルとしてコピーします。
	 * @param online
	 * @param obbFilePath
	 * @return String mbtiles ファイルへのパス
	 */
	private String copyObbMbtilesFile(final Context online, final String obbFilePath) {

		// Example: obbFilePath /x/abc.obb gives dbName abc; the target is
		// <dir>/map/<package>.mbtiles and the version file is <dir>/map/<package>.txt.
		String fullPath = obbFilePath;
		File fullFile = new File(fullPath);
		final String dbName = fullFile.getName().replace(".obb", "");
		fullPath = Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/map/" + online.getPackageName() + ".mbtiles";
		fullFile = new File(fullPath);
		// ディレクトリ + パッケージ名 + .txt
		final String fullVersionName = Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/map/" + online.getPackageName() + ".txt";

		// A missing version file is logged at info level and leaves text2 unchanged.
		String text2 = "";
		try {
			// 既にコピーされたテキストファイルを読み込みます。
			FileReader fileReader = new FileReader(fullVersionName);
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
			Log.i(LOG_TAG,String.format("none version file : %s", fullVersionName) );
		}

		// The stored version is the obb file's base name, so an obb with a different name triggers
		// a fresh copy over the same target.
		if (fullFile.exists() == true && dbName.equals(text2)) {
			// MBTilesファイルが存在し obb のバージョンと既に展開したバージョンが一致する場合

			Log.i(LOG_TAG,String.format("There is the latest file : %s", fullPath));
		} else {

			CacheFileManager cacheFileManager = new CacheFileManager();
			/**
			 * MbtilesFile の削除
			 */
			cacheFileManager.deleteCacheFile(online, fullPath);

			/**
			 * DbTextVersion の削除
			 */
			cacheFileManager.deleteCacheFile(online, fullVersionName);

			/**
			 * CacheDirectory の削除
			 */
			cacheFileManager.deleteCacheDir(online, Globals.TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH + "/tiles/" + dbName);

			Log.i(LOG_TAG,String.format("Copy %s map archive in assets into %s", obbFilePath, fullPath));

			InputStream mbtilesInput = null;
			OutputStream mbtilesOutput = null;
			try {
				File fullPathDirectory = fullFile.getParentFile();
				if( fullPathDirectory.exists() == false){
					// ディレクトリを作成します。
					final boolean mkDirResult = fullPathDirectory.mkdirs();
					if (mkDirResult){
						Log.d(LOG_TAG, "Directory created: " + fullPathDirectory.getAbsolutePath());
					}
				}

				// Reads the obb as a plain file, not through AssetManager.
				mbtilesInput = new FileInputStream(obbFilePath);
				mbtilesOutput = new FileOutputStream(fullPath);

				// obb ファイルの内容をそのまま mbtiles ファイルへ書き込みます。
				copyFile(mbtilesInput, mbtilesOutput);
				mbtilesInput.close();
				mbtilesOutput.flush();
				mbtilesOutput.close();

				// バージョンテキストに、obb ファイルの接尾辞を除いた部分を記録します。
				FileWriter fileWriter = new FileWriter(fullVersionName);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(dbName);
				bufferedWriter.close();


			} catch (IOException e) {
				// Only IOException is caught here.
				Log.w(LOG_TAG,"Exception during copyObbMbtilesFile: " + Log.getStackTraceString(e));
				logger.warn(fullPath);
				// An archive copied part-way is removed, so that the directory scan does not use it.
				if (mbtilesOutput != null) {
					fullFile.delete();
				}
			} finally {
				IOUtils.closeQuietly(mbtilesInput, mbtilesOutput);
			}
		}

		return fullPath ;

	}


	/**
	 * Casts the output to FileOutputStream to sync it before copying, so callers must pass a
	 * FileOutputStream or get a ClassCastException. It copies in 1024-byte chunks until read
	 * returns -1, then flushes; closing is left to the caller.
	 */
	private static void copyFile(final InputStream pInputStream, final OutputStream pOutputStream) throws IOException {
		((FileOutputStream)pOutputStream).getFD().sync();
		final byte[] buffer = new byte[1024];
		int c;
		while ((c = pInputStream.read(buffer)) != -1) {
			pOutputStream.write(buffer, 0, c);
		}
		pOutputStream.flush();
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void mapTileRequestCompleted(MapTileRequestState pState, final Drawable pDrawable) {
		// The base class handles the finished request first. Only then, if setMapView supplied a
		// view, a redraw is posted 100 ms later; with no view nothing is redrawn from here.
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

		// A cached tile that has not expired is returned at once. A missing or expired tile starts
		// a load, unless a request for that tile is already in mWorking.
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
				// The provider list is copied under its own lock, so this request keeps a fixed
				// provider order even if the list changes meanwhile.
				synchronized (mTileProviderList) {
					state = new MapTileRequestState(pTile,
							mTileProviderList.toArray(
									new MapTileModuleProviderBase[mTileProviderList.size()]), this);
				}

				synchronized (mWorking) {
					// A second check under the lock covers another thread adding the same tile
					// since the first check. That caller gets null instead of starting a duplicate
					// load.
					if (mWorking.containsKey(pTile)) { // not sure if this check is needed
						return null;
					}
					mWorking.put(pTile, state);
				}

				// The state offers its first suitable provider. With none, the request is reported
				// as failed straight away.
				MapTileModuleProviderBase provider = findNextAppropriateProvider(state);
				if (provider != null) {
					provider.loadMapTileAsync(state);
				} else {
					mapTileRequestFailed(state);
				}
			}
		}

		// The load runs asynchronously, so this may return the expired tile still cached, or null.
		// The redraw posted on completion fetches the new tile.
		return mTileCache.getMapTile(pTile);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public MapView getMapView() {
		return mapView;
	}

	public void setMapView(MapView mapView) {
		// Setting null stops the delayed redraws in mapTileRequestCompleted.
		this.mapView = mapView;
	}

	@Override
	public void detach() {
		super.detach();
	}

}
