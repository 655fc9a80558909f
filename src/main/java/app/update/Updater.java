package app.update;

import g.b.a.b.k_2;

/**
 * An update returns a stream of results, empty when nothing was due.
 */
public interface Updater {

    k_2<UpdateResult> update();
}
