package offline.data;

import com.belvodex.kktv.sharelibrary.library.model.Episode;
import com.belvodex.kktv.sharelibrary.library.model.Title;

/**
 * One download task: an episode and its title. A new item (empty episode id) means no task.
 */
public class DownloadItem {
    public Title title = new Title();
    public Episode episode = new Episode();
}
