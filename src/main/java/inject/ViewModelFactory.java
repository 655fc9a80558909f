package inject;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import javax.inject.Provider;

/**
 * The graph's ViewModelProvider.Factory: each ViewModel class maps to the provider that builds it
 * from the graph's shared objects. A class not in the map is built by its no-argument
 * constructor.
 */
public final class ViewModelFactory implements ViewModelProvider.Factory {
    public final Map<Class<? extends ViewModel>, Provider<? extends ViewModel>> providers;

    public ViewModelFactory(Map<Class<? extends ViewModel>, Provider<? extends ViewModel>> providers) {
        this.providers = providers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The lookup is by exact class, so a subclass of a mapped ViewModel is not matched and
        // falls through to its no-argument constructor.
        Provider<? extends ViewModel> provider = providers.get(modelClass);
        if (provider == null) {
            return new ViewModelProvider.NewInstanceFactory().create(modelClass);
        }
        // A provider that builds the wrong type throws ClassCastException here, not at the caller.
        return modelClass.cast(provider.get());
    }
}
