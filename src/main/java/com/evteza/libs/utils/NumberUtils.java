package com.evteza.libs.utils;

/**
 * 数字工具类
 * 
 */
public class NumberUtils {
	
	/**
	 * 格式化带两位小数的数字
	 * @param input
	 * @return
	 */
	public static float formatFloat(float input){
		return formatFloat(input,2);
	}
	
	/**
	 * 格式化带位数小数的数字
	 * @param input
	 * @return
	 */
	public static float formatFloat(float input,int bit){
		double pow = Math.pow(10, bit);
		// With bit 2, 3.14159 becomes 314 and then 3.14. The float result may not be exactly
		// representable.
		double round = Math.round(input * pow);
		return (float)(round/pow);
	}
	
	/**
	 * 截取到六位小数后保留两位小数，多余小数向上取值
	 * @param money
	 * @return
	 */
	public static double getMoney(double money){
		// Truncating to six decimals first stops tiny trailing noise from raising the cent. For
		// example, 0.5000000001 gives 0.5, while 0.125 rounds up to 0.13.
		double micros = money * 1000000;
		double wholeMicros = Math.floor(micros);
		double truncated = wholeMicros / 1000000;
		double cents = truncated * 100;
		double ceil = Math.ceil(cents);
		return ceil / 100;
	}
	
	/** 
	 * 从byte数组中取两个字节组成的int数值，适用于(高位在前，低位在后)的顺序
	 *  
	 * @param res 
	 *            byte数组 
	 * @param offset 
	 *            起始位置 
	 * @return int数值 
	 */  
	public static int byte2int(byte[] res, int offset) {   
	    // Big-endian, giving 0..65535. The & 0xff stops sign extension, so {0x01, 0xFF} gives 511.
	    return (res[offset] & 0xff) << 8 | (res[offset + 1] & 0xff);// | 表示按位或   
	}
}
