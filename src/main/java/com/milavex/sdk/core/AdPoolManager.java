/*
 * Keeps a SQLite-backed pool of earlier ad responses per code id and decides, on each request,
 * whether a pooled group should replace the ads just fetched. The public fetch methods read cacheV
 * from the first fetched unit and then take one of three paths: wipe the code's pool, compare
 * pooled candidates against the fresh list, or skip the cache. In every path except the wipe they
 * save the fresh list and prune the pool down to two records. Pool reads decode serialized unit
 * lists from the ad_unit_group_pool table and delete rows that yield no valid units. A hit
 * refreshes use_time so the recency rule can apply, and results carry a hit flag and reason code
 * written onto each unit.
 */
package com.milavex.sdk.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import com.milavex.sdk.base.models.MilavexAdUnit;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 缓存广告池管理器。
 * 负责 cacheV 开关、快照写入、缓存命中与池内清理。
 */
public abstract class AdPoolManager {

    /**
     * Request id of the last takeCachedAd call. It is shared by all code ids, so repeating an id
     * returns null even for a different code.
     */
    private static String lastRequestId = "";

    /**
     * Reads cacheV from the first unit's settings and defaults to 1 when the list is null or empty
     * or its first element is null. Callers wipe on 2, read the pool on 3 or on 1 with caching
     * enabled, and treat any other value as cache disabled.
     */
    private static int getCacheVersion(ArrayList<MilavexAdUnit> list) {
        if (list == null || list.isEmpty()) {
            return 1;
        }
        MilavexAdUnit first = list.get(0);
        return first != null ? AdConfigUtils.getInt(first.getSettingMap(), "cacheV", 1) : 1;
    }

    /**
     * Returns the first unit's log id, or "" when there is none; it is the log id excluded from
     * unlockByCodeIdExceptLogId.
     */
    private static String getLogId2(ArrayList<MilavexAdUnit> list) {
        return list != null && !list.isEmpty() && list.get(0) != null ? list.get(0).getLogId() : "";
    }

    /**
     * 处理本次请求广告组的缓存命中、写池和清理。
     */
    public static ItemList fetchAd(final String code_id, final String request_id, ArrayList<MilavexAdUnit> list, final PriceStrategy priceStrategy) {
        // A new list over the same unit objects, taken before any marking; it is what gets saved
        // to the pool whether or not a cached group wins.
        ArrayList<MilavexAdUnit> snapshotInput = new ArrayList<>(list);
        int cacheVersion = getCacheVersion(list);
        // cacheV=2 时不写池也不读池，并清掉该 code 下的旧缓存。
        if (cacheVersion == 2) {
            markAdPoolResult(list, 0, 0, false);
            AdUnitPoolHelper.clearByCodeId(code_id);
            return new ItemList(list, false, 0);
        }
        if (canUseCache(code_id, cacheVersion)) {
            // Pooled records are filtered to state 0 here, while the native path passes -1 and
            // accepts any state.
            AdPoolCandidate selected = selectBestCandidate(code_id, list, priceStrategy, 0);
            if (selected.record != null) {
                AdLog.d("AdPoolManager use cached ad, codeId: " + code_id + ", requestId: " + request_id);
                // The cached units take this request's id before being returned, and use_time is
                // then refreshed so the recency check sees this use.
                assignLoadId(selected.items, request_id);
                markAdPoolResult(selected.items, 1, 0, true);
                updateUseTime(selected);
                // The fresh ads are still stored although the cached group is served, so they can
                // win a later request; pruning then trims the pool to two.
                AdUnitPoolHelper.saveAdUnits(request_id, code_id, snapshotInput, 0);
                pruneCachePool(code_id, priceStrategy);
                return new ItemList(selected.items, true, 0);
            }
            // Non-overwrite marking keeps any reason a unit already has and only fills units still
            // at -1.
            markAdPoolResult(list, 0, selected.reason, false);
            AdUnitPoolHelper.saveAdUnits(request_id, code_id, snapshotInput, 0);
            pruneCachePool(code_id, priceStrategy);
            return new ItemList(list, false, selected.reason);
        }
        // Reason 4 means cacheV did not allow reading the pool: cacheV 1 with caching disabled for
        // the code, or any value other than 1, 2 or 3.
        markAdPoolResult(list, 0, 4, false);
        AdUnitPoolHelper.saveAdUnits(request_id, code_id, snapshotInput, 0);
        pruneCachePool(code_id, priceStrategy);
        return new ItemList(list, false, 4);
    }

    /**
     * 按 code_id 对缓存池候选排序，只保留前两条记录，其余删除。
     */
    private static void pruneCachePool(String code_id, PriceStrategy priceStrategy) {
        try {
            // Looks up with stateFilter -1 and recent false, so every decodable record is ranked,
            // including ones just used; the lookup itself also deletes rows with no valid units.
            PoolLookupResult poolLookupResult = queryCachePool(code_id, priceStrategy, -1, false);
            List<AdPoolCandidate> allCandidates = poolLookupResult.candidates;
            Collections.sort(allCandidates, new AdPriorityComparator());
            // Everything past the first two sorted candidates is deleted; for example, five
            // candidates lose indexes 2, 3 and 4. Errors are only logged, so a failed prune never
            // fails the fetch.
            for (int i = 2; i < allCandidates.size(); i++) {
                if (allCandidates.get(i).record != null) {
                    AdUnitPoolHelper.deleteByAdLogIds(allCandidates.get(i).record.codeId, allCandidates.get(i).record.adLogId);
                }
            }
        } catch (Throwable t) {
            AdLog.error("AdPoolManager pruneCachePool error: ", t);
        }
    }


    /**
     * 处理原生广告的缓存命中、写池和清理。
     */
    public static ItemList fetchNativeAd(final String codeId, final String requestId, ArrayList<MilavexAdUnit> items, final PriceStrategy priceStrategy) {
        ArrayList<MilavexAdUnit> arrayList = new ArrayList<>(items);
        int cacheVersion = getCacheVersion(items);
        if (cacheVersion == 2) {
            markAdPoolResult(items, 0, 0, false);
            AdUnitPoolHelper.clearByCodeId(codeId);
            return new ItemList(items, false, 0);
        }
        if (canUseCache(codeId, cacheVersion)) {
            AdPoolCandidate selected = selectBestCandidate(codeId, items, priceStrategy, -1);
            if (selected.record != null) {
                AdLog.d("AdPoolManager use cached native ad, codeId: " + codeId + ", requestId: " + requestId);
                assignLoadId(selected.items, requestId);
                markAdPoolResult(selected.items, 1, 0, true);
                updateUseTime(selected);
                AdUnitPoolHelper.saveAdUnits(requestId, codeId, arrayList, 1);
                // After the fresh list is saved, the winning record's state is set to 1, found by
                // its code id and the first cached unit's log id.
                if (selected.record != null && selected.items != null && !selected.items.isEmpty()) {
                    AdUnitPoolHelper.updateStateByAdLogId(selected.record.codeId, selected.items.get(0).getLogId(), 1);
                }
                // Unlocks the other records of this code except the one matching the served
                // group's log id; on a miss, the fresh list's first log id is excluded instead.
                AdUnitPoolHelper.unlockByCodeIdExceptLogId(codeId, getLogId2(selected.items));
                pruneCachePool(codeId, priceStrategy);
                return new ItemList(selected.items, true, 0);
            }
            markAdPoolResult(items, 0, selected.reason, false);
            AdUnitPoolHelper.saveAdUnits(requestId, codeId, arrayList, 1);
            AdUnitPoolHelper.unlockByCodeIdExceptLogId(codeId, getLogId2(arrayList));
            pruneCachePool(codeId, priceStrategy);
            return new ItemList(items, false, selected.reason);
        }
        markAdPoolResult(items, 0, 4, false);
        AdUnitPoolHelper.saveAdUnits(requestId, codeId, arrayList, 1);
        AdUnitPoolHelper.unlockByCodeIdExceptLogId(codeId, getLogId2(arrayList));
        pruneCachePool(codeId, priceStrategy);
        return new ItemList(items, false, 4);
    }

    /**
     * 回写广告池命中标记和原因；非强制时只改写原因尚为 -1 的广告。
     */
    private static void markAdPoolResult(ArrayList<MilavexAdUnit> arrayList, int adPoolHit, int adPoolReason, boolean overwrite) {
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                MilavexAdUnit milavexAdUnit = arrayList.get(i);
                // Skips null units. Example: with overwrite false and reasons [-1, 3], only the
                // first unit is changed.
                if (milavexAdUnit != null && (overwrite || milavexAdUnit.adPoolReason == -1)) {
                    milavexAdUnit.adPoolHit = adPoolHit;
                    milavexAdUnit.adPoolReason = adPoolReason;
                }
            }
        }
    }

    /**
     * 给命中广告挂上当前请求 id，并重置广告池运行时状态。
     */
    private static void assignLoadId(ArrayList<MilavexAdUnit> arrayList, String loadId) {
        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                MilavexAdUnit milavexAdUnit = arrayList.get(i);
                if (milavexAdUnit != null) {
                    milavexAdUnit.setLoad_id(loadId);
                    milavexAdUnit.resetAdPoolRuntimeState();
                }
            }
        }
    }

    /**
     * 校验当前缓存版本是否允许使用缓存。
     * cacheV=3 直接走缓存；cacheV=1 时由位码配置决定。
     */
    private static boolean canUseCache(String code_id, int cache_v) {
        // cacheV 3 bypasses the per-code setting, cacheV 1 defers to AdConfigUtils, and any other
        // value returns false.
        if (cache_v == 3) {
            return true;
        }
        return cache_v == 1 && AdConfigUtils.isCacheEnabled(code_id);
    }

    /**
     * 只负责把本次请求的广告列表写入缓存池记录，便于下次命中。
     */
    public static void recordAdRequest(String code_id, String request_id, ArrayList<MilavexAdUnit> list, PriceStrategy priceStrategy) {
        ArrayList<MilavexAdUnit> snapshotInput = new ArrayList<>(list);
        // cacheV=2 时不写池，并删除该 code 下旧缓存。
        if (getCacheVersion(list) == 2) {
            AdUnitPoolHelper.clearByCodeId(code_id);
            return;
        }
        // Every cacheV except 2 reaches this save, including values the fetch methods treat as
        // cache disabled; canUseCache is not consulted because nothing is read here.
        AdUnitPoolHelper.saveAdUnits(request_id, code_id, snapshotInput, 0);
        pruneCachePool(code_id, priceStrategy);
    }

    /**
     * 从当前请求结果和缓存池里选出优先级更高的候选；
     * 未选中缓存时记录未命中原因。
     */
    private static AdPoolCandidate selectBestCandidate(String code_id, ArrayList<MilavexAdUnit> list, PriceStrategy priceStrategy, int stateFilter) {
        // The fresh list starts as the best candidate, and a pooled one replaces it only with
        // strictly higher priority, so ties keep the fresh ads. Among equal pooled candidates, the
        // first one found stays, which is the oldest by ad_time.
        AdPoolCandidate freshCandidate = new AdPoolCandidate(list, priceStrategy.pickPrice(list), null, 1);
        PoolLookupResult poolLookupResult = queryCachePool(code_id, priceStrategy, stateFilter, true);
        AdPoolCandidate bestCandidate = freshCandidate;
        for (AdPoolCandidate candidate : poolLookupResult.candidates) {
            if (candidate.priority > bestCandidate.priority) {
                bestCandidate = candidate;
            }
        }
        // When the fresh ads win, reason 3 takes precedence over 1, and 1 over 2. With no matching
        // records at all, the reason stays as the candidate was built.
        if (bestCandidate.record == null) {
            if (!poolLookupResult.candidates.isEmpty()) {
                // 缓存候选的优先级都不高于本次拉取的广告。
                bestCandidate.reason = 3;
            } else if (poolLookupResult.recentHit) {
                // 缓存记录刚被使用过，暂不复用。
                bestCandidate.reason = 1;
            } else if (poolLookupResult.hasRecords) {
                // 有匹配记录但均不可用。
                bestCandidate.reason = 2;
            }
        }
        return bestCandidate;
    }

    /**
     * 从缓存池中读取同一 code_id 下的记录并解码为候选广告，
     * 无有效广告的记录会被删除。
     */
    private static PoolLookupResult queryCachePool(String code_id, PriceStrategy priceStrategy, int stateFilter, boolean recent) {
        PoolLookupResult poolLookupResult = new PoolLookupResult();
        int unlockedState = AdUnitPoolHelper.UNLOCKED_STATE;
        ArrayList<CachedAdRecord> cachedAdRecords = new ArrayList<>();
        // An empty code id skips the query and leaves an empty result.
        if (!TextUtils.isEmpty(code_id)) {
            Cursor cursor = null;
            try {
                SQLiteOpenHelper helper = AdUnitPoolHelper.getInstance();
                if (helper != null) {
                    // Rows come back oldest ad_time first, which sets the tie order for callers
                    // that keep the first of equal candidates.
                    cursor = helper.getReadableDatabase().query("ad_unit_group_pool", null, "code_id=?", new String[]{code_id}, null, null, "ad_time ASC");
                    while (cursor != null) {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        // use_time falls back to 0 when the column is missing, so the record
                        // counts as long unused.
                        cachedAdRecords.add(new CachedAdRecord(cursor.getString(cursor.getColumnIndex("request_id")), cursor.getString(cursor.getColumnIndex("code_id")), cursor.getInt(cursor.getColumnIndex("ad_type")), cursor.getString(cursor.getColumnIndex("ad_log_id")), cursor.getString(cursor.getColumnIndex("ad_data")), cursor.getInt(cursor.getColumnIndex("state")), cursor.getColumnIndex("use_time") >= 0 ? cursor.getLong(cursor.getColumnIndex("use_time")) : 0L, cursor.getLong(cursor.getColumnIndex("ad_time"))));
                    }
                }
            } catch (Throwable t) {
                AdLog.error("SQLAdsPool getByCodeId error: ", t);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        int size = cachedAdRecords.size();
        for (int j = 0; j < size; j++) {
            CachedAdRecord cachedAdRecord = cachedAdRecords.get(j);
            // A stateFilter of -1 disables the state check.
            if (cachedAdRecord == null || (stateFilter != -1 && cachedAdRecord.state != stateFilter)) {
                continue;
            }
            // Set before the recency and decode checks, so it stays true even if every matched
            // record is later skipped or deleted.
            poolLookupResult.hasRecords = true;
            // 开启 recent 检查时，adType 为 4 且 5 分钟内刚用过的记录不复用。
            if (!recent || cachedAdRecord.adType != 4 || System.currentTimeMillis() - cachedAdRecord.useTime > 300000) {
                String adData = cachedAdRecord.adData;
                ArrayList decodedUnits = null;
                if (!TextUtils.isEmpty(adData)) {
                    ObjectInputStream objectInputStream = null;
                    ByteArrayInputStream byteArrayInputStream = null;
                    try {
                        // Flag 2 is Base64.NO_WRAP. The bytes must hold a Java-serialized
                        // ArrayList; any other object leaves the record with no units.
                        byte[] decode = Base64.decode(adData, 2);
                        byteArrayInputStream = new ByteArrayInputStream(decode);
                        objectInputStream = new ObjectInputStream(byteArrayInputStream);
                        Object readObject = objectInputStream.readObject();
                        if (readObject instanceof ArrayList) {
                            decodedUnits = (ArrayList) readObject;
                        }
                    } catch (Throwable t) {
                        // A decode failure is only logged; the record then has no units and is
                        // deleted below.
                        AdLog.error("SQLAdsPool decodeAdUnits error: ", t);
                    } finally {
                        try {
                            if (objectInputStream != null) {
                                objectInputStream.close();
                            }
                            if (byteArrayInputStream != null) {
                                byteArrayInputStream.close();
                            }
                        } catch (Throwable t) {
                            AdLog.error("SQLAdsPool decode close error: ", t);
                        }
                    }
                }
                ArrayList<MilavexAdUnit> arrayList2;
                if (decodedUnits != null && !decodedUnits.isEmpty()) {
                    arrayList2 = new ArrayList<>();
                    for (int j2 = 0; j2 < decodedUnits.size(); j2++) {
                        MilavexAdUnit milavexAdUnit = (MilavexAdUnit) decodedUnits.get(j2);
                        if (milavexAdUnit != null && milavexAdUnit.isValid()) {
                            arrayList2.add(milavexAdUnit);
                        }
                    }
                    if (!arrayList2.isEmpty()) {
                        if (arrayList2.size() != decodedUnits.size()) {
                            // 有广告被过滤时按剩余有效广告重新维护 index，避免多价格宏取到错误槽位。
                            int size2 = arrayList2.size();
                            for (int k = 0; k < size2; k++) {
                                MilavexAdUnit milavexAdUnit2 = arrayList2.get(k);
                                if (milavexAdUnit2 != null) {
                                    // Example: three decoded units with the middle one invalid
                                    // leave two, re-indexed 0 and 1 with realTotal 2 and factor
                                    // reset to 1.0 before setFactor.
                                    milavexAdUnit2.index = k;
                                    milavexAdUnit2.realTotal = size2;
                                    milavexAdUnit2.factor = 1.0f;
                                    milavexAdUnit2.setFactor();
                                }
                            }
                            for (int k2 = 0; k2 < size2; k2++) {
                                MilavexAdUnit milavexAdUnit3 = arrayList2.get(k2);
                                // Macro keys are rebuilt only when more than one unit remains.
                                if (milavexAdUnit3 != null && size2 > 1) {
                                    milavexAdUnit3.updateMultiMacroKeys(arrayList2);
                                }
                            }
                        }
                    } else {
                        arrayList2 = null;
                    }
                } else {
                    arrayList2 = null;
                }
                if (arrayList2 != null && !arrayList2.isEmpty()) {
                    poolLookupResult.candidates.add(new AdPoolCandidate(arrayList2, priceStrategy.pickPrice(arrayList2), cachedAdRecord, 0));
                } else {
                    // 无有效广告或数据无法解码时删除该记录。
                    AdUnitPoolHelper.deleteByAdLogIds(cachedAdRecord.codeId, cachedAdRecord.adLogId);
                }
            } else {
                // Skipped recent records stay in the table and only set recentHit.
                poolLookupResult.recentHit = true;
            }
        }
        return poolLookupResult;
    }

    /**
     * 不重新拉取广告，只尝试从缓存池里直接取一条可复用广告；同一请求 id 只取一次。
     */
    public static ItemList takeCachedAd(String code_id, String request_id, PriceStrategy priceStrategy, int reason) {
        // A repeat of the previous request id returns null before any lookup.
        if (request_id.equals(lastRequestId)) {
            return null;
        }
        // Recorded before the lookup, so a call that finds nothing still blocks a retry with the
        // same id.
        lastRequestId = request_id;
        AdPoolCandidate best = null;
        for (AdPoolCandidate candidate : queryCachePool(code_id, priceStrategy, -1, true).candidates) {
            // On equal priority the newer ad_time wins, unlike selectBestCandidate, where the
            // older one stays.
            if (best == null
                    || candidate.priority > best.priority
                    || (candidate.priority == best.priority && candidate.record.adTime > best.record.adTime)) {
                best = candidate;
            }
        }
        if (best == null || best.items == null || best.items.isEmpty()) {
            return null;
        }
        assignLoadId(best.items, request_id);
        // The caller's reason is written with overwrite, replacing any reason the units carried.
        markAdPoolResult(best.items, 1, reason, true);
        updateUseTime(best);
        pruneCachePool(code_id, priceStrategy);
        return new ItemList(best.items, true, reason);
    }

    /**
     * 刷新命中记录的使用时间（use_time）。
     */
    private static void updateUseTime(AdPoolCandidate adPoolCandidate) {
        CachedAdRecord cachedAdRecord = adPoolCandidate.record;
        // Fresh-ad candidates have no record, so nothing is updated for them.
        if (cachedAdRecord == null) {
            return;
        }
        String request_id = cachedAdRecord.requestId;
        int unlockedState = AdUnitPoolHelper.UNLOCKED_STATE;
        if (TextUtils.isEmpty(request_id)) {
            return;
        }
        try {
            SQLiteOpenHelper helper = AdUnitPoolHelper.getInstance();
            if (helper != null) {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("use_time", Long.valueOf(System.currentTimeMillis()));
                // The update is keyed by request_id, so every pooled row saved under that request
                // gets the new use_time, not only the served one.
                writableDatabase.update("ad_unit_group_pool", contentValues, "request_id=?", new String[]{request_id});
            }
        } catch (Throwable t) {
            AdLog.error("SQLAdsPool updateUseTimeByRequestId error: ", t);
        }
    }
}
