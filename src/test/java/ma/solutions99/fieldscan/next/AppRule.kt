package ma.solutions99.fieldscan.next

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * createAndroidComposeRule<MainActivity>() for tests that start the app. Robolectric gives every test a new
 * Application with its own files, but lifecycle's AndroidViewModelFactory keeps the first one in a static, which
 * would hand every later AppViewModel the first test's library: it is forgotten before the activity starts.
 * With [effectContext] a StandardTestDispatcher, rememberCoroutineScope() resumes on the main thread as on a device
 * (the default resumes inline, on whatever thread a suspended call finished), so the root can navigate after a
 * suspending call such as createDraft().
 */
@OptIn(ExperimentalTestApi::class)
fun appRule(effectContext: CoroutineContext = EmptyCoroutineContext): AndroidComposeTestRule<TestRule, MainActivity> {
    val activityRule = ActivityScenarioRule(MainActivity::class.java)
    val freshFactory = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                base.evaluate()
            }
        }
    }
    return AndroidComposeTestRule(RuleChain.outerRule(freshFactory).around(activityRule), effectContext) {
        var activity: MainActivity? = null
        activityRule.scenario.onActivity { activity = it }
        checkNotNull(activity)
    }
}

/** Waits for [done], running the main looper that the view-model's work resumes on. */
fun AndroidComposeTestRule<*, *>.until(timeout: Long, done: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); done() }

/** Whether a node matching [matcher] is shown now. */
fun AndroidComposeTestRule<*, *>.has(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
