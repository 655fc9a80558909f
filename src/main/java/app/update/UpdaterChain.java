package app.update;

import java.util.List;

import g.b.a.b.k_2;

/**
 * Runs every updater and combines their results into one stream.
 */
public class UpdaterChain {

    public final List<Updater> updaters;

    public UpdaterChain(List<Updater> updaters) {
        this.updaters = updaters;
    }

    public k_2<UpdateResult> updateAll() {
        return k_2.t(updaters).n(Updater::update);
    }
}
