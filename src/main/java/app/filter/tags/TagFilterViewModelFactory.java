package app.filter.tags;

import app.script.AppComponent;

import f.a.d_2;

import h.a.a;

/**
 * Builds a TagFilterViewModel from an AppComponent provider. The component is read on each get(),
 * so every call returns a new instance.
 */
public final class TagFilterViewModelFactory implements d_2<TagFilterViewModel> {

    public final a<AppComponent> repositoryProvider;

    public TagFilterViewModelFactory(a<AppComponent> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public TagFilterViewModel get() {
        return newInstance(this.repositoryProvider.get());
    }

    public static TagFilterViewModelFactory create(a<AppComponent> repositoryProvider) {
        return new TagFilterViewModelFactory(repositoryProvider);
    }

    public static TagFilterViewModel newInstance(AppComponent repository) {
        return new TagFilterViewModel(repository);
    }
}
