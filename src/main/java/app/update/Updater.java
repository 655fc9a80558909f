/*
 * Source of update results for one kind of periodically refreshed content.
 */
package app.update;

import io.reactivex.rxjava3.core.Observable;

public interface Updater {

    Observable<UpdateResult> update();
}
