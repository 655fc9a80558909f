/*
 * Static helpers for the copilot feature. They build preset provider backends and the order to
 * list them in, map a provider URL's host to its key settings page, and assemble system prompts.
 * They also extract and validate "{{...}}" placeholders in templates and suggestions, turn a chat
 * response into a user-facing error string, and read an optional JSON string. createProvider and
 * getProviderOrder make the same locale-or-feature test, so display names and list order switch
 * together. extractVariables relies on isValidVariable to filter placeholders by type.
 */
package app.copilot;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.launchdarkly.eventsource.UnsuccessfulResponseException;

import app.browser.url.UrlHelper;

import app.ui.cell.TextItem;
import app.ui.cell.Shareable;

import app.ui.util.StringUtils;

import app.util2.AppChannels;
import app.ui.util.LocaleUtils;

import mark.viz.gp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CopilotUtils {

    /*
     * Returns the URL of the API key settings page for a given provider URL,
     * or null if the URL is not recognized.
     */
    @Nullable
    public static String getApiKeyPageUrl(String url) {
        // A null URL or one that isn't a web URL returns null before any hostname is read.
        if (url == null || !UrlHelper.instance.isWebUrl(url)) {
            return null;
        }
        // Only exact hostname equality counts. A base URL set in createProvider maps back to its
        // key page, but a host with an extra or different label, such as another subdomain,
        // returns null.
        String base = UrlHelper.instance.getHostname(url);
        if ("api.openai.com".equals(base)) {
            return "https://platform.openai.com/api-keys";
        } else if ("ark.cn-beijing.volces.com".equals(base)) {
            return "https://console.volcengine.com/ark/region:ark+cn-beijing/apiKey?apikey=%7B%7D";
        } else if ("openrouter.ai".equals(base)) {
            return "https://openrouter.ai/settings/provisioning-keys";
        } else if ("dashscope.aliyuncs.com".equals(base)) {
            return "https://bailian.console.aliyun.com/?tab=model#/api-key";
        } else if ("api.deepseek.com".equals(base)) {
            return "https://platform.deepseek.com/api_keys";
        } else if ("api.siliconflow.cn".equals(base)) {
            return "https://cloud.siliconflow.cn/account/ak";
        } else if ("api.anthropic.com".equals(base)) {
            return "https://console.anthropic.com/account/keys";
        } else if ("generativelanguage.googleapis.com".equals(base)) {
            return "https://aistudio.google.com/app/apikey";
        }
        return null;
    }

    /**
     * item must not be null. The "{{user_language}}" placeholder in the instruction text is
     * emitted literally, since this method doesn't fill it.
     */
    public static String buildWebPagePrompt(TextItem item) {
        StringBuilder builder = new StringBuilder();
        builder.append("You're a proficient AI assistant skilled in concise, on-point responses. Please follow the following principles:\n1. Ground answers in the provided webpage, allowing minor thematic tangents but avoiding irrelevance. If info is missing, note gaps clearly.\n2. Match the user's language ({{user_language}}) and tone precisely.\n3. Prioritize clarity: lead with direct answers, add context only if critical.");
        builder.append("\n\n");
        builder.append("The webpage is as follows:\n");
        // The link, title and content sections are each added only when non-null and non-empty.
        // The content is appended last, with no trailing newline.
        if (item.getUrl() != null && !item.getUrl().isEmpty()) {
            builder.append("Link: ");
            builder.append(item.getUrl());
            builder.append("\n");
        }
        if (item.getTitle() != null && !item.getTitle().isEmpty()) {
            builder.append("Title: ");
            builder.append(item.getTitle());
            builder.append("\n");
        }
        if (item.getDetail() != null && !item.getDetail().isEmpty()) {
            builder.append("Content:\n");
            builder.append(item.getDetail());
        }
        return builder.toString();
    }

    /**
     * A null name throws, because Java's switch on a null String throws NullPointerException. An
     * unrecognised name, including the "" that opens getProviderOrder's list, returns null.
     */
    @Nullable
    public static ChatBackend createProvider(String name) {
        // Evaluated once per call and used only to choose between the two display names of some
        // presets.
        boolean forChineseUser = LocaleUtils.isChinese(null)
                || AppChannels.isFeatureEnabled();
        ChatBackend provider;
        String tags;
        switch (name) {
            case "CHATGPT": {
                provider = new ChatBackend();
                provider.setModel("ChatGPT");
                provider.setUrl("https://api.openai.com/v1");
                tags = "gpt-4.1-mini,o4-mini,o3";
                break;
            }
            case "BYTEDANCE": {
                provider = new ChatBackend();
                provider.setModel(forChineseUser
                        ? "\u5b57\u8282\u706b\u5c71\u5f15\u64ce"
                        : "ByteDance");
                provider.setUrl("https://ark.cn-beijing.volces.com/api/v3");
                tags = "deepseek-v3-250324,deepseek-r1-250120";
                break;
            }
            case "OPENROUTER": {
                provider = new ChatBackend();
                provider.setModel("OpenRouter");
                provider.setUrl("https://openrouter.ai/api/v1");
                tags = "deepseek/deepseek-chat-v3-0324:free,deepseek/deepseek-r1:free,google/gemini-2.0-flash-exp:free";
                break;
            }
            case "ALIYUN": {
                provider = new ChatBackend();
                provider.setModel(forChineseUser
                        ? "\u963f\u91cc\u4e91\u767e\u70bc"
                        : "AlibabaCloud");
                provider.setUrl("https://dashscope.aliyuncs.com/compatible-mode/v1");
                tags = "deepseek-v3,deepseek-r1";
                break;
            }
            case "DEEPSEEK": {
                provider = new ChatBackend();
                provider.setModel("DeepSeek");
                provider.setUrl("https://api.deepseek.com");
                tags = "deepseek-chat,deepseek-reasoner";
                break;
            }
            case "SILICONFLOW": {
                provider = new ChatBackend();
                provider.setModel(forChineseUser
                        ? "\u7845\u57fa\u6d41\u52a8"
                        : "SiliconFlow");
                provider.setUrl("https://api.siliconflow.cn/v1");
                tags = "deepseek-ai/DeepSeek-V3,deepseek-ai/DeepSeek-R1,Qwen/Qwen3-8B";
                break;
            }
            case "CLAUDE": {
                provider = new ChatBackend();
                provider.setModel("Claude");
                provider.setUrl("https://api.anthropic.com/v1/");
                tags = "claude-3-7-sonnet-20250219";
                break;
            }
            case "GEMINI": {
                provider = new ChatBackend();
                provider.setModel("Google Gemini");
                provider.setUrl("https://generativelanguage.googleapis.com/v1beta/openai/");
                tags = "gemini-2.0-flash,gemini-1.5-pro";
                break;
            }
            default: {
                return null;
            }
        }
        // tags holds a comma-separated list of model ids, and this setter receives the whole
        // string.
        provider.setTagsFromString(tags);
        return provider;
    }

    /**
     * The first channel check returns an empty array, so no presets are offered. Otherwise both
     * lists have nine entries: "" first, then the eight names createProvider accepts, in an order
     * chosen by the same test createProvider uses. Each call returns a new array.
     */
    @NonNull
    public static String[] getProviderOrder() {
        if (AppChannels.isHuawei()) {
            return new String[0];
        }
        boolean forChineseUser = LocaleUtils.isChinese(null)
                || AppChannels.isFeatureEnabled();
        if (forChineseUser) {
            return new String[]{
                    "",
                    "BYTEDANCE",
                    "ALIYUN",
                    "DEEPSEEK",
                    "SILICONFLOW",
                    "OPENROUTER",
                    "CHATGPT",
                    "GEMINI",
                    "CLAUDE",
            };
        } else {
            return new String[]{
                    "",
                    "CHATGPT",
                    "OPENROUTER",
                    "GEMINI",
                    "CLAUDE",
                    "BYTEDANCE",
                    "ALIYUN",
                    "DEEPSEEK",
                    "SILICONFLOW",
            };
        }
    }

    /**
     * Statuses 101 to 103 are the codes CopilotManager produces for empty input, an unresolved
     * backend and an empty completion. Each maps to a fixed string resource.
     */
    @Nullable
    public static String getErrorMessage(Context context, ChatStreamResponse response) {
        if (context == null || response == null) {
            return null;
        }
        switch (response.getStatus()) {
            case 101: {
                return context.getString(R.string.str0222);
            }
            case 102: {
                return context.getString(R.string.str0139);
            }
            case 103: {
                return context.getString(R.string.str013a);
            }
            case 104: {
                return context.getString(R.string.str0137);
            }
            // Any other status ends here, including unknown codes.
            default: {
                Throwable t = response.getThrowable();
                // HTTP failures from the event-source library show the status code and message, with
                // "Empty" when the message is blank.
                if (t instanceof UnsuccessfulResponseException) {
                    UnsuccessfulResponseException e = (UnsuccessfulResponseException) t;
                    return context.getString(R.string.str0138, e.getCode(),
                            StringUtils.defaultIfEmpty(e.getMessage(), "Empty"));
                } else {
                    // Without an HTTP failure, the finish reason is shown, falling back to a fixed
                    // text when it is empty.
                    return context.getString(R.string.str013b,
                            StringUtils.defaultIfEmpty(response.getFinishReason(), "Unknow error"));
                }
            }
        }
    }

    /**
     * Returns null for a null object, a null or empty key, and a key that org.json's isNull
     * reports as missing or JSON null. Only then is getString called.
     */
    public static String optStringOrNull(JSONObject object,
                                         String key) throws JSONException {
        if (object == null || key == null || key.isEmpty() || object.isNull(key)) {
            return null;
        }
        return object.getString(key);
    }

    /**
     * Returns 1 or 0 rather than a boolean so the result can be stored directly as a suggestion's
     * flags. An empty or null list gives 0.
     */
    public static int hasWebpageVariable(List<String> list) {
        return list != null && !list.isEmpty() && (list.contains("{{webpage_url}}")
                || list.contains("{{webpage_title}}")
                || list.contains("{{webpage_content}}")) ? 1 : 0;
    }

    /**
     * A TextItem always gets the webpage prompt, even when tools are given. The base instruction
     * text appears in two branches below, so a wording change has to be made in both to keep them
     * the same.
     */
    public static String buildSystemPrompt(Shareable shareable, List<ChatTool> tools) {
        if (shareable instanceof TextItem) {
            return CopilotUtils.buildWebPagePrompt((TextItem) shareable);
        } else if (tools != null && !tools.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Act as an Expert Answerer. Follow these rules:\n\n1. Concisely answer the core question within 3 sentences. Prioritize clarity.\n2. Match the user's language (e.g., respond in Chinese if asked in Chinese).\n3. Structure answers when answering professional content.\n4. Omit polite filler, disclaimers, or redundant content.\n\nStay strictly on-task.");
            builder.append("\n\n");
            builder.append("You have access to the following tools:");
            // Each tool adds one line with its function's toString output.
            for (ChatTool tool : tools) {
                builder.append("\n- ");
                builder.append(tool.getFunction().toString());
            }
            builder.append("\n\nYou should always think about what to do.");
            return builder.toString();
        } else {
            return "Act as an Expert Answerer. Follow these rules:\n\n1. Concisely answer the core question within 3 sentences. Prioritize clarity.\n2. Match the user's language (e.g., respond in Chinese if asked in Chinese).\n3. Structure answers when answering professional content.\n4. Omit polite filler, disclaimers, or redundant content.\n\nStay strictly on-task.";
        }
    }

    /**
     * Returns each valid placeholder once, braces included, in order of first appearance. For "a
     * {{x {{input}} b {{input}}" with type 2, the first closing braces belong to "{{input}}", and
     * the repeat is skipped, so the result is ["{{input}}"].
     */
    public static List<String> extractVariables(String prompt, int type) {
        List<String> variables = new ArrayList<>();
        if (prompt == null || prompt.isEmpty()) {
            return variables;
        }
        int length = prompt.length();
        int index = 0;
        for (;;) {
            // Scanning stops at the first "{{" that has no closing "}}" after it.
            int start = prompt.indexOf("{{", index);
            if (start < 0) {
                break;
            }
            int end = prompt.indexOf("}}", start + 2);
            if (end < 0) {
                break;
            }
            // Use the innermost "{{" before the closing braces
            int other = prompt.lastIndexOf("{{", end);
            // Moving start to the last "{{" before the closing braces discards an unclosed opener
            // such as "{{x ". Without this step, the substring would include it and fail
            // validation because of the space.
            if (other > start) {
                start = other;
            }
            // An empty pair "{{}}" has start + 2 equal to end and is skipped.
            if (start + 2 < end) {
                String variable = prompt.substring(start, end + 2);
                if (isValidVariable(variable, type) && !variables.contains(variable)) {
                    variables.add(variable);
                }
            }
            // Resumes after the closing braces, so overlapping matches aren't read twice.
            index = end + 2;
            if (index >= length) {
                break;
            }
        }
        return variables;
    }

    /**
     * name must not be null. Any space rejects the name, so "{{ input }}" never matches. Type 1
     * accepts only the three webpage placeholders, and every other type accepts only "{{input}}".
     */
    public static boolean isValidVariable(String name, int type) {
        if (name.indexOf(' ') >= 0) {
            return false;
        } else if (type == 1) {
            return "{{webpage_title}}".equals(name)
                    || "{{webpage_url}}".equals(name)
                    || "{{webpage_content}}".equals(name);
        }
        boolean input = "{{input}}".equals(name);
        if (type == 2) {
            return input;
        }
        return input;
    }
}
