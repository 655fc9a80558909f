package app.download;

import java.util.ArrayList;
import java.util.List;

/**
 * The download handlers a download can be handed to: the system download manager ("system") and a
 * remote downloader reached over RPC ("rpc").
 */
public class DownloadTargets {

    public static List<AppTarget> getAll() {
        List<AppTarget> targets = new ArrayList<>();
        targets.add(new AppTarget("system"));
        targets.add(new AppTarget("rpc", (String) null, (String) null, "RPC"));
        return targets;
    }
}
