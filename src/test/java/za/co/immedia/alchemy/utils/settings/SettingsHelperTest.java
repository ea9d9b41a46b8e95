/*
 * Checks the preference-backed settings helper. Each test writes through the helper and reads back
 * through it or through a raw Settings over the same application, which pins down stored keys and
 * JSON formats too. It covers the user, tokens, chat groups and unread counts, flags with
 * defaults, onboarding, per-group drafts, a few stored strings, clearing everything and the
 * foreground check.
 */
package za.co.immedia.alchemy.utils.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup;
import za.co.immedia.helperkit.model.ApplicationUser;
import za.co.immedia.helperkit.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    private final SettingsHelper helper = new SettingsHelper(app, gson);
    /**
     * Reads and writes the same preferences as the helper, to see raw stored values or plant
     * malformed ones.
     */
    private final Settings settings = new Settings(app);

    private ChatGroup group(final String id, final int unread) {
        // Built from JSON because ChatGroup has no setter for its id; Gson fills the private
        // fields by name.
        return gson.fromJson("{\"id\":\"" + id + "\",\"unreadCount\":" + unread + "}", ChatGroup.class);
    }

    @Test
    public void userIsStoredAsJsonAndMalformedJsonReadsAsNone() {
        assertNull(helper.getApplicationUser());
        helper.setUser(new ApplicationUser());
        assertNotNull(helper.getApplicationUser());
        helper.removeApplicationUser();
        assertNull(helper.getApplicationUser());

        // An unterminated JSON object stored under the user key reads back as no user rather than
        // throwing.
        settings.setString("preferences.application.user", "{");
        assertNull(helper.getApplicationUser());
    }

    @Test
    public void tokensAreSetAndRemoved() {
        helper.setGlobalLabsAuthToken("auth");
        helper.setPushToken("push");
        assertEquals("auth", helper.getGlobalLabsAuthToken());
        assertEquals("push", helper.getPushToken());
        helper.removeAuthToken();
        helper.removePushToken();
        assertNull(helper.getGlobalLabsAuthToken());
        assertNull(helper.getPushToken());
    }

    @Test
    public void chatGroupsAreKeptByIdAndCountUnread() {
        assertTrue(helper.getChatGroupListResponse().isEmpty());
        helper.setChatGroupListResponse(group("a", 5));
        helper.setChatGroupListResponse(group("b", 0));
        // A second group with id a replaces the first, leaving two entries with a at 7.
        helper.setChatGroupListResponse(group("a", 7));
        assertEquals(2, helper.getChatGroupListResponse().size());
        assertEquals(7, helper.getChatGroupListResponse().get("a").getUnreadCount());

        // With false the count goes up by one (7 becomes 8); with true it is set to 1 (8 becomes
        // 1).
        helper.updateUnreadCount("a", false);
        assertEquals(8, helper.getChatGroupListResponse().get("a").getUnreadCount());
        helper.updateUnreadCount("a", true);
        assertEquals(1, helper.getChatGroupListResponse().get("a").getUnreadCount());
        // A null or unknown id changes nothing and adds no entry.
        helper.updateUnreadCount(null, false);
        helper.updateUnreadCount("unknown", false);
        assertEquals(2, helper.getChatGroupListResponse().size());

        // A malformed stored list reads as an empty map.
        settings.setString(SettingsHelper.PREFERENCES_CHAT_GROUPS_LIST_RESPONSE, "[");
        assertTrue(helper.getChatGroupListResponse().isEmpty());
    }

    @Test
    public void flagsHaveTheirDefaultsUntilSet() {
        // Defaults before anything is set: first launch, show mobile warning and many groups are
        // true, and play on mobile data is false.
        assertTrue(helper.isFirstLaunch());
        assertTrue(helper.getShouldShowMobileWarning());
        assertFalse(helper.getShouldPlayOnMobileData());
        assertTrue(helper.hasManyGroups());
        helper.setFirstLaunch(false);
        helper.setShouldShowMobileWarning(false);
        helper.setShouldPlayOnMobileData(true);
        helper.setManyGroups(false);
        assertFalse(helper.isFirstLaunch());
        assertFalse(helper.getShouldShowMobileWarning());
        assertTrue(helper.getShouldPlayOnMobileData());
        assertFalse(helper.hasManyGroups());

        // The unread flag and the indicator flag use separate keys; after removal the first flag's
        // raw string reads null.
        helper.setHaveUnreadChatMessages(true);
        helper.addUnreadIndicator(true);
        assertTrue(settings.getBoolean("preferences.have.unread.chat.messages"));
        assertTrue(settings.getBoolean(SettingsHelper.PREFERENCES_HAVE_UNREAD_CHAT_MESSAGES_INDICATOR));
        helper.removeHaveUnreadChatMessages();
        assertNull(settings.getString("preferences.have.unread.chat.messages"));
    }

    @Test
    public void onboardingIsKeptPerApplicationVersion() {
        assertFalse(helper.userHasBoarded());
        // The stored key ends with the application's version string, so the flag is read per
        // version.
        helper.setUserHasSeenOnboarding(true);
        assertTrue(helper.userHasBoarded());
        assertTrue(settings.getBoolean("za.co.immedia.fabrik.yfm.preferences.has.seen.onboarding.4.00.014"));
    }

    @Test
    public void lastTypedTextIsKeptPerGroup() {
        // A group with no saved text reads as the empty string, not null.
        assertEquals("", helper.getLastTypedText("a"));
        helper.setLastTypedText("a", "hello");
        assertEquals("hello", helper.getLastTypedText("a"));
        helper.setLastTypedText("a", "");
        assertEquals("", helper.getLastTypedText("a"));
        // Drafts are stored as one JSON object keyed by group id, and an empty draft stays as an
        // entry.
        assertEquals("{\"a\":\"\"}", settings.getString(SettingsHelper.PREFERENCES_LAST_TYPED_TEXT));

        helper.setLastTypedText("a", "draft");
        helper.setLastTypedText("b", "other");
        assertEquals("draft", helper.getLastTypedText("a"));
        assertEquals("other", helper.getLastTypedText("b"));
    }

    @Test
    public void streamPodcastSyncDateAndMobileServicesAreStored() {
        helper.setSelectedStream("stream");
        // The boolean is stored beside the id and read back by getPlayingPodcastState.
        helper.setPodcastId("podcast", true);
        helper.setPreferencesChatChangesSyncDate("2026-12-18");
        helper.setMobileServices("running");
        assertEquals("stream", helper.getSavedStreamId());
        assertEquals("podcast", helper.getPlayingPodcast());
        assertTrue(helper.getPlayingPodcastState());
        assertEquals("2026-12-18", helper.getPreferencesChatChangesSyncDate());
        assertEquals("running", helper.getMobileServiceRunning());
    }

    @Test
    public void clearAppCacheEmptiesEveryPreference() {
        helper.setPushToken("push");
        helper.setFirstLaunch(false);
        // After clearing, values read as their defaults again: no push token, and first launch is
        // true.
        helper.clearAppCache();
        assertNull(helper.getPushToken());
        assertTrue(helper.isFirstLaunch());
    }

    @Test
    public void foregroundedWhenForegroundOrVisible() {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // The helper is expected to find this process by pid in the activity manager's list.
        info.pid = Process.myPid();
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        // The same info object is changed after registration, and each assertion sees the new
        // importance: foreground and visible count, cached does not.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertTrue(helper.foregrounded());
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        assertTrue(helper.foregrounded());
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(helper.foregrounded());
    }
}
