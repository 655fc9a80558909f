/*
 * Runs every updater and merges their result streams into one; an error from any updater ends the
 * merged stream.
 */
package app.update;

import java.util.List;

import io.reactivex.rxjava3.core.Observable;

public class UpdaterChain {

    public final List<Updater> updaters;

    public UpdaterChain(List<Updater> updaters) {
        this.updaters = updaters;
    }

    public Observable<UpdateResult> updateAll() {
        return Observable.fromIterable(updaters).flatMap(Updater::update);
    }
}
