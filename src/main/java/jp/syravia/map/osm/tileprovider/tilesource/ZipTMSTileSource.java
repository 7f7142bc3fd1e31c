/*
 * Gives a bitmap tile source that hands all its settings to the osmdroid base class and adds a way
 * to empty its tile cache on disk. clearTileCache builds the folder from Globals.TILE_PATH_BASE
 * and this source's pathBase(), collects every file beneath it, then deletes them one by one,
 * leaving the folders themselves in place.
 */
package jp.syravia.map.osm.tileprovider.tilesource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.syravia.MyConstants;
import jp.syravia.kodairabousai.Globals;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipTMSTileSource extends BitmapTileSourceBase 
implements MyConstants {
	
	private static final Logger logger = LoggerFactory.getLogger(ZipTMSTileSource.class);
	
	public ZipTMSTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding) {
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding);
	}

	/**
	 * Walks the folder tree depth first, adding plain files and descending into subfolders; a
	 * missing or unreadable folder makes listFiles return null, so the result is then an empty
	 * list.
	 */
	private List<File> getDirectoryFileList(File aDirectory)
	{
		List<File> fileList = new ArrayList<File>();
		File[] files = aDirectory.listFiles();
		
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile())
				{
					fileList.add(file);
				}
				
				if (file.isDirectory())
				{
					fileList.addAll(getDirectoryFileList(file));
				}
			}
		}
		
		return fileList;
	}
	
	public void clearTileCache()
	{
		logger.info("Clear tile cache");
		List<File> files = getDirectoryFileList(new File(Globals.TILE_PATH_BASE, pathBase()));
		
		for (File file : files.toArray(new File[0]))
		{
			// A file that fails to delete is skipped silently; only successful deletions are
			// logged.
			if (file.delete())
			{
				logger.debug(file.getPath());
			}
		}
		logger.info("Finished clear tile cache");
	}
}
