package scratch;

import com.garrobex.nuanceshim.NuanceSDK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void run() {
        NuanceSDK sdk = new NuanceSDK(RuntimeEnvironment.getApplication());
        System.out.println("setLanguage " + sdk.setLanguage(new Locale[]{Locale.US}));
        for (String w : new String[]{"hel", "Hel", "teh", "xq", ""}) {
            sdk.clear();
            for (char c : w.toCharArray()) sdk.processKeyBySymbol(c);
            int d = sdk.buildSelectionList();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sdk.getSelectionListSize(); i++) sb.append(sdk.getSelectionListWord(i).word).append(',');
            System.out.println(w + " -> " + d + " " + sb + " valid=" + sdk.isSpellingCorrect(w));
        }
        sdk.scanBuffer("see you tomorrow. see you later");
        sdk.clear(); sdk.setContextBuffer("I will see"); sdk.buildSelectionList();
        System.out.println("next after see: " + (sdk.getSelectionListSize() > 0 ? sdk.getSelectionListWord(0).word : "-"));
        for (String keys : new String[]{"ㅎㅏㄴㄱㅡㄹ", "ㄷㅏㄹㄱ", "ㄷㅏㄹㄱㅏ", "ㅇㅗㅏ", "ㄱ", "ㅏ", "ㅂㅜㅔㄹㅅ"}) {
            sdk.clear();
            for (char c : keys.toCharArray()) {
                char j = sdk.compatibilityJamoToJamoTransform(c);
                if (j != 0) sdk.processKeyBySymbol(j);
            }
            String h = sdk.buildHangul();
            System.out.println(keys + " -> " + h + " decode " + sdk.decodeHangul(h, true));
        }
    }
}
