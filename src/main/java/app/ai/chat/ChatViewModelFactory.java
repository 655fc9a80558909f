/*
 * Builds ChatViewModel instances for dependency injection from providers of the settings, the
 * repository and the Markwon renderer.
 */
package app.ai.chat;

import dagger.internal.Factory;

import io.noties.markwon.Markwon;

import javax.inject.Provider;

import app.copilot.CopilotRepository;
import app.flags.ReaderSettings;

public final class ChatViewModelFactory implements Factory<ChatViewModel> {
    public final Provider<ReaderSettings> settingsProvider;
    public final Provider<CopilotRepository> repositoryProvider;
    public final Provider<Markwon> markdownProvider;

    public ChatViewModelFactory(Provider<ReaderSettings> settingsProvider, Provider<CopilotRepository> repositoryProvider, Provider<Markwon> markdownProvider) {
        this.settingsProvider = settingsProvider;
        this.repositoryProvider = repositoryProvider;
        this.markdownProvider = markdownProvider;
    }

    @Override
    public ChatViewModel get() {
        // Asks each provider for its value on every call and passes the results to newInstance.
        return newInstance(settingsProvider.get(), repositoryProvider.get(), markdownProvider.get());
    }

    /**
     * Only stores the providers; none of them is asked for a value until get runs.
     */
    public static ChatViewModelFactory create(Provider<ReaderSettings> settingsProvider, Provider<CopilotRepository> repositoryProvider, Provider<Markwon> markdownProvider) {
        return new ChatViewModelFactory(settingsProvider, repositoryProvider, markdownProvider);
    }

    /**
     * Builds a view model directly from ready values, without any provider.
     */
    public static ChatViewModel newInstance(ReaderSettings settings, CopilotRepository repository, Markwon markdown) {
        return new ChatViewModel(settings, repository, markdown);
    }
}
