/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.welrotec.bms.model;

public class WeiXinPayInfo {

}
