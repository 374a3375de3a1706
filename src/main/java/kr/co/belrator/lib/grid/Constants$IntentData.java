package kr.co.belrator.lib.grid;

public abstract class Constants$IntentData{
    public static final String ParamContent = "content";


    public final Constants constants;

    public Constants$IntentData(Constants constants) {
        this.constants = constants;
    }
}
