package beauty;

public class FuBeautyConfig {
    /** 设备等级：0 低端，1 中端，2 高端 */
    public static int DEVICE_LEVEL;
}
