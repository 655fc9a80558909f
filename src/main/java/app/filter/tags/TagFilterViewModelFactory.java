/*
 * Dagger factory that builds a new TagFilterViewModel on each get, taking the ScriptManager from
 * its provider at that moment; create and newInstance offer the same wiring as static helpers.
 */
package app.filter.tags;

import app.script.ScriptManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TagFilterViewModelFactory implements Factory<TagFilterViewModel> {

    public final Provider<ScriptManager> repositoryProvider;

    public TagFilterViewModelFactory(Provider<ScriptManager> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public TagFilterViewModel get() {
        return newInstance(this.repositoryProvider.get());
    }

    public static TagFilterViewModelFactory create(Provider<ScriptManager> repositoryProvider) {
        return new TagFilterViewModelFactory(repositoryProvider);
    }

    public static TagFilterViewModel newInstance(ScriptManager repository) {
        return new TagFilterViewModel(repository);
    }
}
