package com.welnemex.therma;

/**
 * Manufacturer data (company 0x02FF) advertised by Spectro and Pro devices. The first payload byte
 * is the product model; no data reads as model 0.
 */
public class AdvertisingPacket {

    private final int productModel;

    public AdvertisingPacket(byte[] manufacturerData) {
        productModel = manufacturerData == null || manufacturerData.length == 0 ? 0 : manufacturerData[0] & 0xFF;
    }

    public int getProductModel() {
        return productModel;
    }
}
