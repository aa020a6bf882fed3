/*
 * Keeps histories of public, user and event property snapshots in the database and mirrors each in
 * a copy-on-write list, every snapshot being a full JSON string stamped with a commit id from
 * PackageManager and a time. init builds the PublicProperty from app and device values, loads the
 * three lists through AnalyzeDao, stores a new public snapshot if the values differ from the last
 * stored one, and starts the advertising id lookup. Each change path bumps the commit id, inserts
 * a row, appends it to the matching list and asks WorkHandler to upload. deleteExpiredProperties
 * prunes old rows by commit id.
 */
package com.drarania.learningsanalyze.inner;

import android.content.Context;
import android.text.TextUtils;

import com.drarania.learningsanalyze.device.PublicProperty;
import com.drarania.learningsanalyze.repository.database.AnalyzeDao;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.EventPropertiesEntity;
import com.drarania.learningsanalyze.repository.entity.PublicPropertiesEntity;
import com.drarania.learningsanalyze.repository.entity.UserPropertiesEntity;
import com.drarania.learningsanalyze.tasks.WorkHandler;
import com.drarania.learningsanalyze.util.DeviceUtil;
import com.drarania.learningsanalyze.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesManager {
    private static final String TAG = "PropertiesManager";
    /**
     * Placeholder written by setAfConversionData for any attribution value that is missing or
     * empty.
     */
    private static final String UNSET = "unset";
    /**
     * Current public values that snapshots are serialized from; it stays null until init, so the
     * null-checking setters do nothing before then.
     */
    private PublicProperty publicProperty;
    /**
     * In-memory copies of the stored snapshots, with the last element treated as the newest;
     * copy-on-write, so a reader iterating a list is unaffected by an append made at the same
     * time.
     */
    private List<PublicPropertiesEntity> publicPropertiesEntities;
    private List<EventPropertiesEntity> eventPropertiesEntities;
    private List<UserPropertiesEntity> userPropertiesEntities;
    /**
     * Set only after every step of init has finished; later calls to init return at once.
     */
    private volatile boolean isInit = false;
    private Context context;

    private PropertiesManager() {

    }

    private static class InstanceHolder {
        private static final PropertiesManager instance = new PropertiesManager();
    }

    public static PropertiesManager getInstance() {
        return PropertiesManager.InstanceHolder.instance;
    }

    /**
     * Order matters here: publicProperty must exist and the lists must be loaded before
     * updateDynamicProperties compares the current values with the last stored snapshot.
     */
    public void init(final Context context, String appId, String channelName, String appVersion) {
        if (isInit) {
            LogUtil.i(TAG, "has init. do not init again.");
            return;
        }
        this.context = context;
        //初始化公共属性
        publicProperty = new PublicProperty(context);
        publicProperty.init(appId, channelName, DeviceUtil.getOsVersion(), appVersion);

        AnalyzeDao analyzeDao = Database.getInstance().getDao();
        // 把各类数据缓存到内存
        List<UserPropertiesEntity> tmpUserProperties = analyzeDao.queryUserProperties();
        userPropertiesEntities = new CopyOnWriteArrayList<>(tmpUserProperties);
        List<EventPropertiesEntity> tmpEventProperties = analyzeDao.queryEventProperties();
        eventPropertiesEntities = new CopyOnWriteArrayList<>(tmpEventProperties);
        List<PublicPropertiesEntity> tmpPublicProperties = analyzeDao.queryPublicProperties();
        publicPropertiesEntities = new CopyOnWriteArrayList<>(tmpPublicProperties);

        updateDynamicProperties();
        DeviceUtil.registerLanguageChangedReceiver(context);
        isInit = true;
    }

    /**
     * Prunes stored snapshots of all three kinds by commit id, reading the lists through the
     * singleton and treating index 0 as the oldest; a list with fewer than two entries is left
     * alone, and the newest entry is never inside a deleted range.
     */
    public void deleteExpiredProperties(long deleteCommitId) {
        AnalyzeDao analyzeDao = Database.getInstance().getDao();
        List<PublicPropertiesEntity> tmpPublicProperties = PropertiesManager.getInstance().getPublicPropertiesEntities();
        if (tmpPublicProperties != null && tmpPublicProperties.size() > 1) {
            int size = tmpPublicProperties.size();
            long startCommitId = tmpPublicProperties.get(0).getCommitId();
            boolean encounter = false;  // 标识是否已遇到较当前传入的commitId小的commitId
            // With no id given, the range runs from the first commit id to the second-last one, so
            // only the last snapshot remains.
            if (deleteCommitId <= 0) {
                //如果不指定删除的位置,则删除除最下方的公共属性外的所有属性
                analyzeDao.deletePublicProperties(startCommitId, tmpPublicProperties.get(size - 2).getCommitId());
            } else {
                // Scanning from the newest, the first entry at or below deleteCommitId is kept and
                // the next older one ends the range. Example: ids 1, 3, 5, 8 with deleteCommitId 6
                // skip 8, keep 5, then pass 1 to 3, leaving 5 and 8; if fewer than two entries
                // qualify, nothing is deleted.
                for (int i = size - 1; i >= 0; i--) {
                    long commitId = tmpPublicProperties.get(i).getCommitId();
                    if (commitId <= deleteCommitId) {
                        if (encounter) {
                            analyzeDao.deletePublicProperties(startCommitId, tmpPublicProperties.get(i).getCommitId());
                            break;
                        } else {
                            encounter = true;
                        }
                    }
                }
            }
        }

        // User snapshots are pruned by the same rule as the public ones above.
        List<UserPropertiesEntity> tmpUserProperties = PropertiesManager.getInstance().getUserPropertiesEntities();
        if (tmpUserProperties != null && tmpUserProperties.size() > 1) {
            int size = tmpUserProperties.size();
            long startCommitId = tmpUserProperties.get(0).getCommitId();
            boolean encounter = false;
            if (deleteCommitId <= 0) {
                analyzeDao.deleteUserProperties(startCommitId, tmpUserProperties.get(size - 2).getCommitId());
            } else {
                for (int i = size - 1; i >= 0; i--) {
                    long commitId = tmpUserProperties.get(i).getCommitId();
                    if (commitId <= deleteCommitId) {
                        if (encounter) {
                            analyzeDao.deleteUserProperties(startCommitId, tmpUserProperties.get(i).getCommitId());
                            break;
                        } else {
                            encounter = true;
                        }
                    }
                }
            }
        }

        // Event snapshots are pruned by the same rule as well.
        List<EventPropertiesEntity> tmpEventProperties = PropertiesManager.getInstance().getEventPropertiesEntities();
        if (tmpEventProperties != null && tmpEventProperties.size() > 1) {
            int size = tmpEventProperties.size();
            long startCommitId = tmpEventProperties.get(0).getCommitId();
            boolean encounter = false;
            if (deleteCommitId <= 0) {
                analyzeDao.deleteEventProperties(startCommitId, tmpEventProperties.get(size - 2).getCommitId());
            } else {
                for (int i = size - 1; i >= 0; i--) {
                    long commitId = tmpEventProperties.get(i).getCommitId();
                    if (commitId <= deleteCommitId) {
                        if (encounter) {
                            analyzeDao.deleteEventProperties(startCommitId, tmpEventProperties.get(i).getCommitId());
                            break;
                        } else {
                            encounter = true;
                        }
                    }
                }
            }
        }
    }

    public PublicProperty getPublicProperty() {
        return publicProperty;
    }

    /**
     * Writes a public snapshot when none is stored yet or the current values differ from the
     * newest stored one, then requests the advertising id asynchronously.
     */
    private void updateDynamicProperties() {
        PublicPropertiesEntity last = null;
        if (publicPropertiesEntities != null && !publicPropertiesEntities.isEmpty()) {
            last = publicPropertiesEntities.get(publicPropertiesEntities.size() - 1);
        }

        boolean update = true;
        if (last != null) {
            PublicProperty lastPro = new PublicProperty(last);
            update = !this.publicProperty.isSame(lastPro);
        }
        if (update) {
            realUpdatePublicProperties();
        }

        DeviceUtil.getAdId(context,
                (advertisingId, isLimitedAdTracking) -> WorkHandler.getInstance().runTask(() -> {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "get gaid = " + advertisingId
                                + " isLimitedAdTracking = " + isLimitedAdTracking);
                    }
                    // 记录GAID
                    boolean realUpdateGaid = publicProperty.setAdvertisingId(advertisingId);
                    // 记录isLimitedAdTracking
                    boolean realUpdateLimitAdTracking = publicProperty.setLimitAdTracking(isLimitedAdTracking);
                    // Non-short-circuit | so both setters always run; a single snapshot covers
                    // either change.
                    if (realUpdateGaid | realUpdateLimitAdTracking) {
                        realUpdatePublicProperties();
                    }
                }));
    }

    /**
     * Appends a new event snapshot made of the newest snapshot's JSON with key set to value; for
     * example, newest {"a":"1"} with ("a","1") is skipped as a repeat, while ("a","2") stores
     * {"a":"2"} under a fresh commit id.
     */
    public void updateEventProperties(String key, String value) {
        EventPropertiesEntity last = null;
        if (eventPropertiesEntities != null && !eventPropertiesEntities.isEmpty()) {
            last = eventPropertiesEntities.get(eventPropertiesEntities.size() - 1);
        }
        JSONObject jb;
        boolean realAdd = true;
        if (last == null) {
            jb = new JSONObject();
        } else {
            jb = last.toJson();
            // A missing key always counts as a change; a null value never equals the old string,
            // and org.json's put with a null value removes the key, so the new snapshot lacks it.
            boolean hasKey = jb.has(key);
            if (hasKey) {
                String old = jb.optString(key, "");
                //有相同的key，且对应的值不变，则不记录
                if (old.equals(value)) {
                    realAdd = false;
                }
            }
        }

        if (!realAdd) {
            LogUtil.w(TAG, "Repeated event property.");
            return;
        }

        // A JSONException is only logged, and the snapshot is still stored.
        try {
            jb.put(key, value);
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
        }

        // The commit id is bumped before it is read, so this snapshot gets a new id rather than
        // the one of the previous change.
        PackageManager.getInstance().updateCurrentCommitId();
        long commitId = PackageManager.getInstance().getCurrentCommitId();
        long time = System.currentTimeMillis();
        EventPropertiesEntity e = new EventPropertiesEntity(commitId, jb.toString(), time);
        long rowId = Database.getInstance().getDao().addEventProperty(e);
        // A failed insert is only logged; the snapshot is still appended to the list and an upload
        // is requested.
        if (rowId <= 0) {
            LogUtil.w(TAG, "Insert event property failed.");
        }
        // The list is null before init, in which case only the database row is written.
        if (eventPropertiesEntities != null) {
            eventPropertiesEntities.add(e);
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "add eventProperties to dataBase key = " + key);
        }
        WorkHandler.getInstance().startAutoUploadNewestEvents(0L, false);
    }

    /**
     * Same repeat check and append path as updateEventProperties, applied to user property
     * snapshots.
     */
    public void updateUserProperties(String key, String value) {

        UserPropertiesEntity last = null;
        if (userPropertiesEntities != null && !userPropertiesEntities.isEmpty()) {
            last = userPropertiesEntities.get(userPropertiesEntities.size() - 1);
        }
        JSONObject jb;
        boolean realAdd = true;
        if (last == null) {
            jb = new JSONObject();
        } else {
            jb = last.toJson();
            boolean hasKey = jb.has(key);
            if (hasKey) {
                String old = jb.optString(key, "");
                if (old.equals(value)) {
                    //有相同的key，且对应的值不变，则不记录
                    realAdd = false;
                }
            }
        }
        if (!realAdd) {
            LogUtil.w(TAG, "Repeated user property.");
            return;
        }
        try {
            jb.put(key, value);
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
        }

        PackageManager.getInstance().updateCurrentCommitId();
        long commitId = PackageManager.getInstance().getCurrentCommitId();
        long time = System.currentTimeMillis();
        UserPropertiesEntity e = new UserPropertiesEntity(commitId, jb.toString(), time);
        long rowId = Database.getInstance().getDao().addUserProperty(e);
        if (rowId <= 0) {
            LogUtil.w(TAG, "Insert user property failed.");
        }
        if (userPropertiesEntities != null) {
            userPropertiesEntities.add(e);
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "add UserProperties to dataBase key = " + key);
        }
        WorkHandler.getInstance().startAutoUploadNewestEvents(0L, false);
    }

    /**
     * Writes a new public snapshot only when setUserPseudoId returns true; before init nothing
     * happens.
     */
    public void setPseudoId(String pseudoId) {
        if (publicProperty != null) {
            if (publicProperty.setUserPseudoId(pseudoId)) {
                realUpdatePublicProperties();
            }

        }
    }

    public void setLuid(String luid) {
        if (publicProperty != null) {
            if (publicProperty.setLuid(luid)) {
                realUpdatePublicProperties();
            }
        }
    }

    public void setLearningsId(String learningsId) {
        if (publicProperty != null) {
            if (publicProperty.setLearningsId(learningsId)) {
                realUpdatePublicProperties();
            }
        }
    }

    /**
     * A missing map, absent keys and empty strings all become "unset", so a map holding only
     * media_source gives "unset" for the other three fields.
     */
    public void setAfConversionData(Map<String, String> conversionData) {
        String afStatus = null;
        String mediaSource = null;
        String campaignId = null;
        String campaignName = null;
        if (conversionData != null) {
            afStatus = conversionData.get("af_status");
            mediaSource = conversionData.get("media_source");
            campaignId = conversionData.get("campaign_id");
            campaignName = conversionData.get("campaign_name");
        }

        if (TextUtils.isEmpty(afStatus)) {
            afStatus = UNSET;
        }
        if (TextUtils.isEmpty(mediaSource)) {
            mediaSource = UNSET;
        }
        if (TextUtils.isEmpty(campaignId)) {
            campaignId = UNSET;
        }
        if (TextUtils.isEmpty(campaignName)) {
            campaignName = UNSET;
        }

        if (publicProperty != null) {
            // Non-short-circuit | runs all four setters and writes a single snapshot if any of
            // them returned true.
            boolean realUpdate = publicProperty.setAfStatus(afStatus)
                    | publicProperty.setMediaSource(mediaSource)
                    | publicProperty.setCampaignId(campaignId)
                    | publicProperty.setCampaignName(campaignName);
            if (realUpdate) {
                realUpdatePublicProperties();
            }
        }
    }

    /**
     * 用户设备语言切换时，及时更新公共属性。
     * 如果不更新，用户本次生命周期之内的数据都是错误的。
     */
    public void updateLanguage() {
        String notifiedLanguage = DeviceUtil.getLocalLanguage();
        String currentLanguage = publicProperty.getDeviceLanguage();
        // Returns when the local language matches the stored one, so a repeated notification
        // writes nothing.
        if (notifiedLanguage.equals(currentLanguage)) {
            return;
        }
        // From here the steps match realUpdatePublicProperties, except that the language is set
        // before serializing and the setter's result is not checked.
        PackageManager.getInstance().updateCurrentCommitId();
        long currentCommitId = PackageManager.getInstance().getCurrentCommitId();

        LogUtil.i(TAG, "updateLanguage, language = " + notifiedLanguage);
        publicProperty.setDeviceLanguage(notifiedLanguage);
        PublicPropertiesEntity entity = new PublicPropertiesEntity(currentCommitId, publicProperty.toJson().toString(),
                System.currentTimeMillis());

        long rowId = Database.getInstance().getDao().addPublicProperty(entity);
        if (rowId <= 0) {
            LogUtil.w(TAG, "Insert dynamic property failed.");
        }
        publicPropertiesEntities.add(entity);
        WorkHandler.getInstance().startAutoUploadNewestEvents(0L, false);

    }

    /**
     * Stores the current publicProperty as a new snapshot under a freshly bumped commit id,
     * appends it to the list and requests an upload; callers decide beforehand whether anything
     * changed.
     */
    private void realUpdatePublicProperties() {
        PackageManager.getInstance().updateCurrentCommitId();
        long currentCommitId = PackageManager.getInstance().getCurrentCommitId();
        PublicPropertiesEntity entity = new PublicPropertiesEntity(currentCommitId, publicProperty.toJson().toString(),
                System.currentTimeMillis());
        long rowId = Database.getInstance().getDao().addPublicProperty(entity);
        if (rowId <= 0) {
            LogUtil.w(TAG, "Insert dynamic property failed.");
        }
        publicPropertiesEntities.add(entity);
        WorkHandler.getInstance().startAutoUploadNewestEvents(0L, false);
    }

    /**
     * Returns the live list, not a copy; deleteExpiredProperties reads it through here.
     */
    public List<PublicPropertiesEntity> getPublicPropertiesEntities() {
        return publicPropertiesEntities;
    }

    public List<EventPropertiesEntity> getEventPropertiesEntities() {
        return eventPropertiesEntities;
    }

    public List<UserPropertiesEntity> getUserPropertiesEntities() {
        return userPropertiesEntities;
    }

}
