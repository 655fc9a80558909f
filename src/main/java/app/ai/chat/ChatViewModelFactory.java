package app.ai.chat;

import f.a.d_2;

import g.a.a.e_2;

import h.a.a;

import app.copilot.CopilotRepository;
import app.flags.ReaderSettings;

/**
 * Builds ChatViewModel from three providers, asking each one for a value on every get call rather
 * than holding instances.
 */
public final class ChatViewModelFactory implements d_2<ChatViewModel> {
    public final a<ReaderSettings> settingsProvider;
    public final a<CopilotRepository> repositoryProvider;
    public final a<e_2> markdownProvider;

    public ChatViewModelFactory(a<ReaderSettings> settingsProvider, a<CopilotRepository> repositoryProvider, a<e_2> markdownProvider) {
        this.settingsProvider = settingsProvider;
        this.repositoryProvider = repositoryProvider;
        this.markdownProvider = markdownProvider;
    }

    @Override
    public ChatViewModel get() {
        // Each call returns a new view model built from freshly fetched dependencies.
        return newInstance(settingsProvider.get(), repositoryProvider.get(), markdownProvider.get());
    }

    public static ChatViewModelFactory create(a<ReaderSettings> settingsProvider, a<CopilotRepository> repositoryProvider, a<e_2> markdownProvider) {
        return new ChatViewModelFactory(settingsProvider, repositoryProvider, markdownProvider);
    }

    /**
     * Constructor order is settings, repository, markdown, matching the ChatViewModel signature.
     */
    public static ChatViewModel newInstance(ReaderSettings settings, CopilotRepository repository, e_2 markdown) {
        return new ChatViewModel(settings, repository, markdown);
    }
}
