package tmp;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest { @Test public void res() { android.content.Context c = RuntimeEnvironment.getApplication(); assertEquals("com.ralnevan.ww.a1257.Dot_Android", c.getPackageName()); assertEquals("Dot", c.getString(c.getResources().getIdentifier("app_name","string",c.getPackageName()))); } }
