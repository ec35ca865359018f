/*
 * A base for queries over a map from episode id to DownloadStatus. Subclasses supply matches and
 * visit; visitAll calls visit for each match, and findFirst returns the first matching id.
 */
package offline.visitor;

import com.belvodex.kktv.library.offline.logic.OfflineStatusManager.DownloadStatus;

import java.util.Map;

/**
 * Walks the download statuses in the map's order.
 */
public abstract class StatusVisitor {
    public abstract boolean matches(String episodeId, DownloadStatus status);

    public abstract void visit(String episodeId, DownloadStatus status);

    public void visitAll(Map<String, DownloadStatus> statuses) {
        // Iterates in the map's own order, so which entry counts as first depends on the map type
        // passed in.
        for (Map.Entry<String, DownloadStatus> entry : statuses.entrySet()) {
            if (matches(entry.getKey(), entry.getValue())) {
                visit(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The first matching episode id, or "" when none matches.
     */
    public String findFirst(Map<String, DownloadStatus> statuses) {
        for (Map.Entry<String, DownloadStatus> entry : statuses.entrySet()) {
            if (matches(entry.getKey(), entry.getValue())) {
                return entry.getKey();
            }
        }
        // "" stands for no match, so callers test for an empty id.
        return "";
    }
}
