/*
 * Checks the diagnostic and memory monitors, each of which samples on a background thread. The
 * tests poll because values arrive from those threads. awaitSignalType and lines each wait about 3
 * s. assertSamplers counts live threads whose stack contains cls's run method, after a 100 ms
 * grace. Diagnostics take the battery level from ACTION_BATTERY_CHANGED and the signal type and
 * strength from the telephony listener, and stop updating after unregister. Memory stats log
 * tab-separated INFO lines under a tag, BIJ_MM when none or an empty one is given.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MonitorTest extends AppTestBase {
	/** Checks that, once started threads got going, expected threads run cls's loop. */
	private static void assertSamplers(Class<?> cls, int expected) throws InterruptedException {
		Thread.sleep(100);
		// A thread counts if any frame is cls.run, so a sampler asleep inside run is counted as
		// well.
		assertEquals(expected, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(e -> e.getClassName().equals(cls.getName()) && e.getMethodName().equals("run"))).count());
	}

	private void awaitSignalType(int type) throws InterruptedException {
		for (int i = 0; i < 300 && plugin.getSignalType() != type; i++) {
			Thread.sleep(10);
		}
		assertEquals(type, plugin.getSignalType());
	}

	/** The stats lines logged under tag, waiting up to 3 s for at least min of them. */
	private static List<ShadowLog.LogItem> lines(String tag, int min) throws InterruptedException {
		List<ShadowLog.LogItem> l;
		int i = 0;
		do {
			// The first pass reads without sleeping; later passes wait 10 ms each, up to 300
			// passes.
			Thread.sleep(i == 0 ? 0 : 10);
			// Only INFO lines containing a tab are counted, so other messages under the tag are
			// ignored.
			l = ShadowLog.getLogsForTag(tag).stream().filter(x -> x.type == Log.INFO && x.msg.contains("\t"))
					.collect(Collectors.toList());
		} while (l.size() < min && ++i < 300);
		return l;
	}

	@Test
	public void diagnosticsFollowBatteryMemoryAndSignal() throws Exception {
		// These static fields outlive the mInstance reset in AppTestBase, so they are zeroed
		// before the test.
		DiagnosticMonitor.mSignalType = DiagnosticMonitor.mDataNetworkType = 0;
		DiagnosticMonitor.mSignalStrength = DiagnosticMonitor.mDataNetworkStrength = 0f;
		// Sticky, so a receiver registered afterwards still gets level 57 at once; 57 reads back
		// as 0.57.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
		plugin.registerDiagnostic(20);
		idle();
		assertEquals(0.57f, plugin.getBatteryPower(), 0f);

		ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService("phone"));
		// RSSI -100 dBm is level 2 of 4 on GSM.
		tm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-100).build())).build());
		tm.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		// NETWORK_TYPE_LTE is 13, which becomes the signal type.
		awaitSignalType(13);
		Thread.sleep(50); // the sampler copies the strength right after the type
		// Level 2 of 4 gives 0.5.
		assertEquals(0.5f, plugin.getSignalStrength(), 0f);
		assertTrue(plugin.getUsedMemory() >= 0f);

		plugin.unregisterDiagnostic();
		idle();
		assertSamplers(DiagnosticMonitor.class, 0);
	}

	@Test
	public void diagnosticsKeepOneSamplerTrackChangesAndStop() throws Exception {
		plugin.registerDiagnostic(60000);
		idle();
		// Registering again replaces the sampler, even one asleep for a minute.
		long start = System.currentTimeMillis();
		plugin.registerDiagnostic(20);
		idle();
		// A replace that waited for the old one-minute sampler would take about 60 s; the 5 s
		// bound checks it does not wait.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertSamplers(DiagnosticMonitor.class, 1);

		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
		idle();
		assertEquals(0.30f, plugin.getBatteryPower(), 0f);
		PhoneStateListener listener = shadowOf((TelephonyManager) activity.getSystemService("phone")).getListener();
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		awaitSignalType(13);
		// Disconnecting drops the type back to 0.
		listener.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		awaitSignalType(0);

		plugin.unregisterDiagnostic();
		idle();
		assertSamplers(DiagnosticMonitor.class, 0);
		// After unregister, a new level of 10 leaves the value at 0.30, showing the receiver no
		// longer updates it.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
		idle();
		assertEquals(0.30f, plugin.getBatteryPower(), 0f);
	}

	@Test
	public void memoryStatsAreLoggedUnderTheTagUntilUnregistered() throws Exception {
		plugin.registerMemoryStats("TAG", 20);
		// At 20 ms intervals, three lines arrive well within the 3 s wait.
		assertTrue(lines("TAG", 3).size() >= 3);
		plugin.unregisterMemoryStats();
		assertSamplers(MemoryMonitor.class, 0);
		// The count taken after unregister must not grow over the next 200 ms.
		int logged = lines("TAG", 0).size();
		Thread.sleep(200);
		assertEquals(logged, lines("TAG", 0).size());

		plugin.showMemoryStats();
		List<ShadowLog.LogItem> l = lines("TAG", logged + 1);
		assertEquals(logged + 1, l.size());
		// A stats line splits into 5 tab-separated fields, and field 3 must not exceed field 2.
		String[] f = l.get(logged).msg.split("\t");
		assertEquals(5, f.length);
		assertTrue(Double.parseDouble(f[3]) <= Double.parseDouble(f[2]));
	}

	@Test
	public void memoryStatsWithoutTagUseDefaultAndKeepOneThread() throws Exception {
		plugin.showMemoryStats();
		assertEquals(1, lines("BIJ_MM", 1).size());
		// With a 60 s interval, the count of 3 within the wait requires each register to log once
		// at once, besides the earlier showMemoryStats line; replacing the sampler leaves one
		// thread.
		plugin.registerMemoryStats(60000);
		lines("BIJ_MM", 2);
		plugin.registerMemoryStats("", 60000);
		assertSamplers(MemoryMonitor.class, 1);
		assertEquals(3, lines("BIJ_MM", 3).size());
		plugin.unregisterMemoryStats();
		assertSamplers(MemoryMonitor.class, 0);
	}
}
