/*
 * Coroutine block that lists stored entries whose keys match a prefix, from both the values and
 * imports directories, as a JSON array under items. LocalStore.listInto fills one LinkedHashMap
 * from key to a JSONObject entry. The keys are then put in natural order, and each key's entry is
 * appended to the array. invoke copies the block via create and runs invokeSuspend once.
 */
package app.bridge;

import art.chugao.app.MainActivity;
import art.chugao.app.bridge.NativeBridge;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import continuations.Continuation;
import coroutines.SuspendBlock;
import functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import runtime.Stdlib;
import kotlin.Unit;
import k1.CoroutineScope;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ListKeysAction extends SuspendBlock implements Function2 {
	public final NativeBridge bridge;
	public final String prefix;

	public ListKeysAction(NativeBridge nativeBridge, String str, Continuation continuation) {
		super(2, continuation);
		this.bridge = nativeBridge;
		this.prefix = str;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope coroutineScope = (CoroutineScope) obj;
		return ((ListKeysAction) create((Continuation) obj2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Continuation create(Continuation continuation, Object obj) {
		return new ListKeysAction(this.bridge, this.prefix, continuation);
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		try {
			Stdlib.throwOnFailure(obj);
			JSONObject jSONObjectPut = new JSONObject();
			LocalStore fileStore = ((MainActivity) this.bridge.host).getFileStore();
			LinkedHashMap linkedHashMap = new LinkedHashMap();
			String prefix = this.prefix;
			// listInto is called for the values and then the imports directory with the same prefix
			// and map, so both feed one result.
			LocalStore.listInto(fileStore.valuesDir, prefix, linkedHashMap);
			LocalStore.listInto(fileStore.importsDir, prefix, linkedHashMap);
			JSONArray jSONArray = new JSONArray();
			Collection collectionKeySet = linkedHashMap.keySet();
			Intrinsics.checkNotNullExpressionValue(collectionKeySet, "<get-keys>(...)");
			// Zero or one key needs no sorting, so the key set is copied directly; larger sets
			// leave listToList null and fall through to the sort below.
			List listToList = collectionKeySet.size() <= 1 ? CollectionsKt.toList(collectionKeySet) : null;
			if (listToList == null) {
				// Keys are copied to an array and sorted in natural String order, which compares
				// UTF-16 code units, so "B" comes before "a" and "a10" before "a2".
				Comparable[] comparableArr = (Comparable[]) collectionKeySet.toArray(new Comparable[0]);
				Intrinsics.checkNotNullParameter(comparableArr, "<this>");
				if (comparableArr.length > 1) {
					Arrays.sort(comparableArr);
				}
				Intrinsics.checkNotNullParameter(comparableArr, "<this>");
				listToList = Arrays.asList(comparableArr);
				Intrinsics.checkNotNullExpressionValue(listToList, "asList(...)");
			}
			Iterator it = listToList.iterator();
			while (it.hasNext()) {
				// Each sorted key is looked up again in the map; a key whose entry is null is
				// skipped rather than adding null to the array.
				JSONObject jSONObject = (JSONObject) linkedHashMap.get((String) it.next());
				if (jSONObject != null) {
					jSONArray.put(jSONObject);
				}
			}
			return jSONObjectPut.put("items", jSONArray);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
