package app.filter.tags;

import app.script.AppComponent;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a TagFilterViewModel from an AppComponent provider. The component is read on each get(),
 * so every call returns a new instance.
 */
public final class TagFilterViewModelFactory implements Factory<TagFilterViewModel> {

    public final Provider<AppComponent> repositoryProvider;

    public TagFilterViewModelFactory(Provider<AppComponent> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public TagFilterViewModel get() {
        return newInstance(this.repositoryProvider.get());
    }

    public static TagFilterViewModelFactory create(Provider<AppComponent> repositoryProvider) {
        return new TagFilterViewModelFactory(repositoryProvider);
    }

    public static TagFilterViewModel newInstance(AppComponent repository) {
        return new TagFilterViewModel(repository);
    }
}
