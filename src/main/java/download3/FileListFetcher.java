/*
 * Lists the file locations one DASH download needs. For each non-empty adaptation set of the first
 * period, one representation is chosen. Video and audio sets contribute its initialization and
 * segment locations, and WebVTT sets contribute a single file. The extra files given at
 * construction go last. DownloadManager uses this list as the download target, and KeyFileChecker
 * checks the same list on disk.
 */
package download3;

import app.model.AdaptationSet;
import app.model.DashManifest;
import app.model.Representation;
import app.util.Logger;

import track.TrackSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Mpd file list.
 */
public class FileListFetcher {

    private ArrayList<String> extraFiles = new ArrayList();

    private DashManifest manifest;

    public FileListFetcher(DashManifest manifest) {
        this(manifest, new ArrayList());
    }

    public FileListFetcher(DashManifest manifest, ArrayList<String> extraFiles) {
        this.manifest = manifest;
        this.extraFiles = extraFiles;
    }

    /**
     * The choice depends on the first representation's mime type. Video and audio go to
     * TrackSelector with all three limits set to zero. Subtitles and any other type take the last
     * representation; with three representations that is index 2.
     */
    private int selectRepresentation(AdaptationSet set) {
        Representation representation = set.representations.get(0);
        String mimeType = representation.mimeType;

        switch (mimeType) {
            case "video/mp4":
                return new TrackSelector().selectVideo(set, 0L, 0L, 0L);
            case "audio/mp4":
                return new TrackSelector().selectAudio(set, 0L, 0L, 0L);
            case "text/vtt":
                return set.representations.size() -1;
        }

        return set.representations.size() -1;
    }

    /**
     * 列出當前層數的檔案位置
     *
     * @param index  要下載的區間層數
     *
     * @return <ArrayList>
     */
    private ArrayList<String> listFiles(AdaptationSet set, int index) {
        ArrayList<String> list = new ArrayList();
        List<Representation> representations = set.representations;
        Representation representation = representations.get(0);

        switch (representation.mimeType) {
            case "video/mp4":
            case "audio/mp4":
                // The initialization location comes from the representation at index, while
                // listSegments makes its own selectRepresentation call for the segments.
                Representation bitrate = representations.get(index);
                list.add(bitrate.getInitializationUrl());
                for (String segment : listSegments(set)) {
                    list.add(segment);
                }
                break;
            case "text/vtt":
                Representation rep = representations.get(selectRepresentation(set));
                list.add(rep.manifestBaseUrl + rep.baseUrl);
                break;
            // An unsupported type adds nothing to the list; it is only logged.
            default:
                Logger.warn("File list fetcher for type:" + representation.mimeType);
        }

        return list;
    }

    /**
     * Segment list.
     *
     * @param set
     * @return
     */
    private ArrayList<String> listSegments(AdaptationSet set) {
        ArrayList<String> list = new ArrayList();

        Representation representation = set.representations.get(selectRepresentation(set));

        int index = 0;
        // Segment numbers count up from 0 until getSegmentUrl returns null. The representation is
        // selected again on each step.
        String url = representation.getSegmentUrl(index);
        while (url != null) {
            list.add(url);
            index++;
            url = set.representations.get(selectRepresentation(set)).getSegmentUrl(index);
        }

        return list;
    }

    public ArrayList<String> getFileList() {
        ArrayList<String> list = new ArrayList();

        // Only the first period is read; a manifest with no periods yields just the extra files.
        if (!manifest.periods.isEmpty()) {
            for (AdaptationSet set : manifest.periods.get(0).adaptationSets) {
                if (set.representations.isEmpty()) {
                    continue;
                }

                int index = selectRepresentation(set);
                for (String file : listFiles(set, index)) {
                    list.add(file);
                }
            }
        }

        list.addAll(extraFiles);
        return list;
    }
}
