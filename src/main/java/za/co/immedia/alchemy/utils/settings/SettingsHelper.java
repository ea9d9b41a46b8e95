/*
 * Persists app state through a helperkit Settings store, keyed by the constant strings below: the
 * signed-in user, auth and push tokens, chat groups, per-group drafts, playback choices and
 * onboarding flags. Objects are kept as JSON through the injected Gson: the user as one object,
 * chat groups as an id-to-group map and drafts as a group-id-to-text map. Each of these is read
 * back whole and rewritten whole on every update. Chat group changes follow a fixed order: parse a
 * copy, modify it, then write it back with setChatGroupListResponse. The one method that touches
 * no stored value, foregrounded, asks ActivityManager about this process's importance.
 */
package za.co.immedia.alchemy.utils.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup;
import za.co.immedia.helperkit.model.ApplicationUser;
import za.co.immedia.helperkit.utils.Settings;

import static za.co.immedia.alchemy.utils.Constants.APPLICATION_ID;

public class SettingsHelper {

    private static final String PREFERENCES_APPLICATION_USER = "preferences.application.user";
    private static final String PREFERENCES_GLOBAL_LABS_AUTH_TOKEN = "preferences.application.global.labs.token";
    private static final String PREFERENCES_PUSH_TOKEN = "preferences.push.token";
    public static final String PREFERENCES_CHAT_GROUPS_LIST_RESPONSE = "preferences.chat.groups.list.response";
    public static final String PREFERENCES_CHAT_CHANGES_SYNC_DATE = "preferences.chat.changes.sync.date";
    public static final String PREFERENCES_HAVE_UNREAD_CHAT_MESSAGES_INDICATOR = "preferences.have.unread.chat.messages.indicator";
    public static final String PREFERENCES_LAST_TYPED_TEXT = "preferences.last.typed.text";
    public static final String PREFERENCES_SAVED_STREAM = "preferences.last.selected.stream";
    public static final String MOBILE_SERVICE_RUNNING = "preferences.mobile.services";
    private static final String PREFERENCES_IS_FIRST_LAUNCH = "preferences.is.first.launch";
    private static final String PREFERENCES_HAVE_UNREAD_CHAT_MESSAGES = "preferences.have.unread.chat.messages";
    private static final String PREFERENCES_HAS_SEEN_ONBOARDING = "preferences.has.seen.onboarding";
    private static final String PREFERENCES_SHOULD_SHOW_MOBILE_WARNING = "preferences.should.show.mobile.warning";
    private static final String PREFERENCES_PLAY_ON_MOBILE_DATA = "preferences.should.play.on.mobile.data";
    private static final String PREFERENCES_HAS_MANY_GROUPS = "preferences.has.many.group";
    public static final String PREFERENCES_PODCAST_ID = "preferences.podcast.selected";
    public static final String PREFERENCES_PODCAST_STATE = "preferences.podcast.state";
    /**
     * Stays null when the constructor gets a null context, so every public method except
     * foregrounded needs a helper built with a real context.
     */
    private Settings settings;
    private final Gson mGson;

    public SettingsHelper(final Context context, Gson gson) {
        mGson = gson;
        if (context != null) {
            settings = new Settings(context);
        }
    }

    /**
     * Parses the stored JSON back into an ApplicationUser; malformed JSON is printed and yields
     * null, so callers must handle a missing user.
     */
    public ApplicationUser getApplicationUser() {
        String response = settings.getString(PREFERENCES_APPLICATION_USER);
        ApplicationUser user = null;
        try {
            user = mGson.fromJson(response, ApplicationUser.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return user;
    }

    public void setUser(ApplicationUser applicationUser) {
        String user = mGson.toJson(applicationUser);
        settings.setString(PREFERENCES_APPLICATION_USER, user);
    }

    public void removeApplicationUser() {
        settings.remove(PREFERENCES_APPLICATION_USER);
    }

    public String getGlobalLabsAuthToken() {
        return settings.getString(PREFERENCES_GLOBAL_LABS_AUTH_TOKEN);
    }

    public void setGlobalLabsAuthToken(String auth) {
        settings.setString(PREFERENCES_GLOBAL_LABS_AUTH_TOKEN, auth);
    }

    public void removeAuthToken() {
        settings.remove(PREFERENCES_GLOBAL_LABS_AUTH_TOKEN);
    }

    public String getPushToken() {
        return settings.getString(PREFERENCES_PUSH_TOKEN);
    }

    public void setPushToken(String pushToken) {
        settings.setString(PREFERENCES_PUSH_TOKEN, pushToken);
    }

    public void removePushToken() {
        settings.remove(PREFERENCES_PUSH_TOKEN);
    }

    public void clearAppCache() {
        settings.clear();
    }

    /**
     * Merges one group into the stored id-to-group map: it loads the current map, puts the group
     * under its id (replacing any earlier entry with that id) and rewrites the whole map as JSON.
     * Any exception is printed and swallowed, and the write at the end is then skipped.
     */
    public void setChatGroupListResponse(ChatGroup chatGroupResponse) {
        try {
            HashMap<String, ChatGroup> listResponse = new HashMap<>();
            if (getChatGroupListResponse().size() > 0) {
                listResponse = getChatGroupListResponse();

            }
            listResponse.put(chatGroupResponse.getId(), chatGroupResponse);

            settings.setString(PREFERENCES_CHAT_GROUPS_LIST_RESPONSE, mGson.toJson(listResponse));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call parses a fresh map, so changes to the returned map or its groups are not stored
     * until they are passed back through setChatGroupListResponse. A null stored string or a parse
     * failure gives an empty map.
     */
    public HashMap<String, ChatGroup> getChatGroupListResponse() {
        HashMap<String, ChatGroup> chatGroups = new HashMap<>();
        String response = settings.getString(PREFERENCES_CHAT_GROUPS_LIST_RESPONSE);
        if (response != null) {
            try {
                TypeToken<HashMap<String, ChatGroup>> token = new TypeToken<HashMap<String, ChatGroup>>() {
                };
                chatGroups = mGson.fromJson(response, token.getType());
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return chatGroups;
    }

    /**
     * Adds one to a group's unread count and saves it; it does nothing for a null id or for a
     * group missing from the stored map. With updateLater the count is reset first, so a stored 4
     * becomes 5 normally but 1 with updateLater.
     */
    public void updateUnreadCount(String grpId, boolean updateLater) {
        if (grpId == null || getChatGroupListResponse().size() < 1)
            return;
        if (!getChatGroupListResponse().containsKey(grpId)) return;
        // This is a parsed copy, so the change only persists through the setChatGroupListResponse
        // call below.
        ChatGroup chatGroup = getChatGroupListResponse().get(grpId);
        if (updateLater) {
            chatGroup.setUnreadCount(0);
        }

        chatGroup.setUnreadCount(chatGroup.getUnreadCount() + 1);
        setChatGroupListResponse(chatGroup);

    }

    public void addUnreadIndicator(boolean show) {
        settings.setBoolean(PREFERENCES_HAVE_UNREAD_CHAT_MESSAGES_INDICATOR, show);
    }

    public boolean isFirstLaunch() {
        // Defaults to true when the flag was never written.
        return settings.getBoolean(PREFERENCES_IS_FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(final boolean isFirstLaunch) {
        settings.setBoolean(PREFERENCES_IS_FIRST_LAUNCH, isFirstLaunch);
    }

    public void removeHaveUnreadChatMessages() {
        settings.remove(PREFERENCES_HAVE_UNREAD_CHAT_MESSAGES);
    }

    public void setHaveUnreadChatMessages(boolean haveUnreadChatMessages) {
        settings.setBoolean(PREFERENCES_HAVE_UNREAD_CHAT_MESSAGES, haveUnreadChatMessages);
    }

    public void setUserHasSeenOnboarding(boolean hasSeenOnboarding) {
        String hasSeenOnboardingKey = getHasSeenOnboardingKey();
        settings.setBoolean(hasSeenOnboardingKey, hasSeenOnboarding);
    }

    /**
     * Reads the version-scoped key, so it returns false until setUserHasSeenOnboarding(true) has
     * been called under that same key string.
     */
    public boolean userHasBoarded() {
        String hasSeenOnboardingKey = getHasSeenOnboardingKey();
        return settings.getBoolean(hasSeenOnboardingKey, false);
    }

    // The key includes the app version, so onboarding is shown again after an update
    private String getHasSeenOnboardingKey() {
        // Yields za.co.immedia.fabrik.yfm.preferences.has.seen.onboarding.4.00.014; changing the
        // last part leaves every flag saved under the earlier key unread.
        return String.format("%s.%s.%s", APPLICATION_ID, PREFERENCES_HAS_SEEN_ONBOARDING, "4.00.014");
    }

    public boolean getShouldShowMobileWarning() {
        // Defaults to true, so the warning applies until it is switched off.
        return settings.getBoolean(PREFERENCES_SHOULD_SHOW_MOBILE_WARNING, true);
    }

    public void setShouldShowMobileWarning(boolean shouldShow) {
        settings.setBoolean(PREFERENCES_SHOULD_SHOW_MOBILE_WARNING, shouldShow);
    }

    public boolean getShouldPlayOnMobileData() {
        // Defaults to false: playing on mobile data stays off until it is explicitly enabled.
        return settings.getBoolean(PREFERENCES_PLAY_ON_MOBILE_DATA, false);
    }

    public void setShouldPlayOnMobileData(boolean shouldPlay) {
        settings.setBoolean(PREFERENCES_PLAY_ON_MOBILE_DATA, shouldPlay);
    }

    public boolean hasManyGroups() {
        // Defaults to true when never set.
        return settings.getBoolean(PREFERENCES_HAS_MANY_GROUPS, true);
    }

    public void setManyGroups(boolean hasMany) {
        settings.setBoolean(PREFERENCES_HAS_MANY_GROUPS, hasMany);
    }

    /**
     * Drafts for all groups live in one JSON map; this returns an empty string when no map parses
     * or the group has no entry.
     */
    public String getLastTypedText(String groupId) {
        String brut = settings.getString(PREFERENCES_LAST_TYPED_TEXT);
        Type token = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> map = mGson.fromJson(brut, token);
        if (map != null && map.get(groupId) != null) {
            return map.get(groupId);
        } else {
            return "";
        }
    }

    public void setLastTypedText(String groupId, String text) {
        String currentText = getLastTypedText(groupId);
        // Skips the write only when both the new text and the existing draft are empty. Clearing a
        // draft from "hi" to "" is therefore stored, while an empty-to-empty update writes
        // nothing.
        if (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(currentText)) {

            // The stored map keeps the drafts saved for other groups.
            HashMap<String, String> listResponse = mGson.fromJson(
                    settings.getString(PREFERENCES_LAST_TYPED_TEXT),
                    new TypeToken<HashMap<String, String>>() {
                    }.getType());
            if (listResponse == null) {
                listResponse = new HashMap<>();
            }
            listResponse.put(groupId, text);

            Gson gson = new Gson();
            String json = gson.toJson(listResponse);
            settings.setString(PREFERENCES_LAST_TYPED_TEXT, json);
        }

    }

    public void setSelectedStream(String streamInstanceId) {
        settings.setString(PREFERENCES_SAVED_STREAM, streamInstanceId);
    }

    /**
     * Writes the id and its state under two separate keys, read back by getPlayingPodcast and
     * getPlayingPodcastState.
     */
    public void setPodcastId(String podcastId, Boolean state) {
        settings.setString(PREFERENCES_PODCAST_ID, podcastId);
        settings.setBoolean(PREFERENCES_PODCAST_STATE, state);
    }

    public void setPreferencesChatChangesSyncDate(String date) {
        settings.setString(PREFERENCES_CHAT_CHANGES_SYNC_DATE, date);
    }

    public String getPreferencesChatChangesSyncDate() {
        return settings.getString(PREFERENCES_CHAT_CHANGES_SYNC_DATE);
    }

    public String getPlayingPodcast() {
        return settings.getString(PREFERENCES_PODCAST_ID);
    }

    public boolean getPlayingPodcastState() {
        return settings.getBoolean(PREFERENCES_PODCAST_STATE);
    }

    public String getSavedStreamId() {
        return settings.getString(PREFERENCES_SAVED_STREAM);
    }

    public boolean foregrounded() {
        // getMyMemoryState fills in this process's info. Foreground or visible importance counts
        // as foregrounded, and any other importance does not.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    public void setMobileServices(String message) {
        settings.setString(MOBILE_SERVICE_RUNNING, message);
    }

    public String getMobileServiceRunning() {
        return settings.getString(MOBILE_SERVICE_RUNNING);
    }
}
