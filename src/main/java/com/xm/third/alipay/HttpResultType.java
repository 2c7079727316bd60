/*
 * Selects whether a generated result is kept as a string or as raw bytes.
 */
package com.xm.third.alipay;

public enum HttpResultType {
	/**	生成的字符串 */
	STRING, 
	/**	生成的二进制bytes */
	BYTES
}
