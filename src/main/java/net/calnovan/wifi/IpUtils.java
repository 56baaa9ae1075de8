/*
 * Converts between IPv4 forms: the int from WifiManager, dotted strings, byte arrays and
 * InetAddress, and also turns colon-separated hex strings into bytes. A failed address lookup is
 * logged and returns null instead of throwing.
 */
package net.calnovan.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpUtils
{
	private static String intToIp(int ip) {
		StringBuilder sb = new StringBuilder();
		byte[] b = intToBytes(ip);
		for (int i = b.length-1; i >= 0; i--) {
			sb.append(b[i] & 0xFF);
			if (i > 0) sb.append(".");
		}
		
		return sb.toString();
	}
	
	public static InetAddress getLocalAddress(Context context) {
		final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		assert (manager != null);
		
		int localIp_int = manager.getConnectionInfo().getIpAddress();
		String localIp_str = intToIp(localIp_int);
		InetAddress localAddr = null;
		try {
			localAddr = InetAddress.getByName(localIp_str);
		} catch (UnknownHostException e) {e.printStackTrace();}
		
		return localAddr;
	}

	public static InetAddress bytesToAddress(byte[] addrBytes, int index, int length) {
		StringBuilder b = new StringBuilder();
		// Joins length bytes from index as unsigned decimals, e.g. {192,168,0,5} gives
		// 192.168.0.5.
		for (int i = 0; i < length; i++) {
			b.append(addrBytes[index + i] & 0xFF);
			if (i != length-1) b.append('.');
		}

		InetAddress address = null;
		try {
			address = InetAddress.getByName(b.toString());
		} catch (UnknownHostException e) {e.printStackTrace();}

		return address;
	}
	
	public static byte[] hexToBytes(String mac) {
		String[] macSplit = mac.split(":");
		byte[] macBytes = new byte[macSplit.length];
		for (int i = 0; i < macSplit.length; i++) {
			// Each field is parsed as hex and kept as a signed byte, so "ff" becomes -1; a non-hex
			// field throws NumberFormatException.
			macBytes[i] = (byte)Integer.parseInt(macSplit[i], 16);
		}

	    return macBytes;
	}
	
	private static byte[] intToBytes(int integer) {
		byte[] bytes = new byte[4];
		for (int j = 0; j < 4; j++) {
			// Big-endian: bytes[0] holds the top eight bits.
			bytes[j] = (byte)((integer >>> (8 * (4 - 1 - j))) & 0xFF);
		}
		
		return bytes;
	}
}
