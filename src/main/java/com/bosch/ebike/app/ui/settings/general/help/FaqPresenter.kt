/*
 * Builds the FAQ for one device from string resources looked up by name at runtime. attachView
 * stores the view, picks a default device if none was given, and calls updateDeviceInfo, which
 * pushes a header and the question sections to the view; setComponentUi does the same for a newly
 * chosen device. Questions are the resources faq.question_<n> and answers are
 * faq.answer_<module>_<n>, gathered for each question over an ordered list of modules. The view
 * must be attached before any device info is pushed.
 */
package com.bosch.ebike.app.ui.settings.general.help

import android.content.Context
import android.content.pm.PackageManager
import com.bosch.ebike.R
import com.bosch.ebike.app.common.AppServices
import com.bosch.ebike.app.common.ui.DeviceFeature
import com.bosch.ebike.app.common.ui.PresenterBase
import com.bosch.ebike.app.common.util.AppLog

// user can select the device for which the help is required
class FaqPresenter(private var componentUi: DeviceFeature?, private val context: Context) : PresenterBase<FaqView> {
    private val generalModules: List<String> = listOf("general")
    private val appModules: List<String> = listOf("app") // modules that contain app specific answers

    private lateinit var view: FaqView

    /**
     * itemNo is the number taken from the resource name; questionText is the resource name itself,
     * resolved to text only when the HelpItem is built.
     */
    private data class FaqQuestion(
            val itemNo: Int,
            val questionText: String
    )

    data class FaqAnswer(
        val moduleName: String,
        val answerText: String
    )

    /**
     * A null device leaves the view untouched, and a nameRes of -1 leaves the name empty. The
     * lowercased summary serves as the module id, e.g. "Abc" becomes "abc", and it picks the
     * answer sources in buildFaqSections.
     */
    private fun updateDeviceInfo(deviceFeature: DeviceFeature?) {
        val res = context.resources
        var deviceName = ""
        var deviceImage = -1

        if (deviceFeature != null) {
            val deviceInfo = deviceFeature.presenter
            if (deviceInfo.nameRes != -1) {
                deviceName =  res.getString(deviceInfo.nameRes)
            }

            deviceImage = deviceInfo.imageRes
            val data = ViewData(context.getString(R.string.faq_current_device_title),
                    context.getString(R.string.faq_select_another_device),
                    deviceName,
                    deviceImage)

            this.view.showHeader(data)

            val deviceID = deviceFeature.getSummary(context).lowercase()

            this.view.showFaqSections(this.buildFaqSections(deviceID))
        }
    }

    /**
     * If the id is an announced module or "general", each question's answers come in the order
     * device, app, general; e.g. id "abc" with question 3 tries faq.answer_abc_3, then
     * faq.answer_app_3, then faq.answer_general_3. Otherwise every announced module plus general
     * is tried, in meta-data order.
     */
    private fun buildFaqSections(deviceId: String): List<HelpItem> {
        val qaPackagesWithMockedAnswers = getPackagesWithStringResources() + generalModules

        // Both branches filter out questions without answers before the list is validated.
        return if (qaPackagesWithMockedAnswers.contains(deviceId)) {
            loadQuestions().map { q: FaqQuestion ->
                // load specific answers for the deviceID plus app answers plus common answers
                val orderedRemoteUnits = listOf(deviceId) + appModules + generalModules

                val answers = loadAnswers(q.itemNo, orderedRemoteUnits)

                HelpItem(getStringResource(q.questionText), answers)
            }.filter { it.answers.isNotEmpty() }.takeIf { hasAnswerForEveryQuestion(it) } ?: emptyList()
        } else {
            loadQuestions().map { q: FaqQuestion ->
                // load answers of all packages with string resources plus the general answers
                val answers = loadAnswers(q.itemNo, qaPackagesWithMockedAnswers)

                HelpItem(getStringResource(q.questionText), answers)
            }.filter { it.answers.isNotEmpty() }
        }.takeIf { hasAnswerForEveryQuestion(it) } ?: emptyList()
    }

    /**
     * Attaches the view, as soon the mvp view is created.
     *
     * @param view mvp view
     */
    override fun attachView(view: FaqView) {
        this.view = view

        // Falls back to the first device screen, so at least one must exist, and offers device
        // selection.
        if (componentUi == null) {
            componentUi =  AppServices.getInstance().allDeviceScreens[0]

            this.view.showDeviceSelection()
        }
        updateDeviceInfo(componentUi)
    }

    /**
     * Offers the device selection; HelpActivity calls it when its change-device text is tapped.
     */
    override fun detachView() {
        this.view.showDeviceSelection()
    }

    fun setComponentUi(ebikeComponentUI: DeviceFeature) {
        componentUi = ebikeComponentUI

        updateDeviceInfo(componentUi)
    }

    private fun loadQuestions(): List<FaqQuestion> {
        // Tries numbers 1 to 200 inclusive; missing ones are skipped, so itemNo may have gaps, and
        // higher numbers are never read.
        return 1.rangeTo(200).map { i ->
            id("faq.question_$i")?.let { FaqQuestion(i, it) }
        }.filterNotNull();
    }

    private fun loadAnswers(questionId: Int, sortOrderForApps: List<String>): List<FaqAnswer> {
        return sortOrderForApps.map { name ->
            id("faq.answer_${name}_${questionId}")?.let {
                FaqAnswer(getModuleName(name), getStringResource(it))
            }
        }.filterNotNull()
    }

    private fun getModuleName(name: String): String {
        // For "general" the key is faq.app.general_category_name, and for other modules it is
        // general.<name>.module_name; without such a resource the raw module name, e.g. "app", is
        // shown.
        val moduleNameId = if (generalModules.contains(name))
            "faq.app.${name}_category_name"
        else "general.${name}.module_name"
        return id(moduleNameId)?.let{ getStringResource(moduleNameId)} ?: name
    }

    // returns the name only if a string resource with that name exists
    private fun id(name: String): String? {
        // getIdentifier returns 0 when no resource matches.
        return name.takeIf {context.resources.getIdentifier(name ,"string", context.packageName) != 0}
    }

    private fun hasAnswerForEveryQuestion(data: List<HelpItem>): Boolean {
        // Logs and fails at the first item without answers; an empty list passes.
        for (next in data) {
            if (next.answers.isEmpty()) {
                AppLog.error(TAG, "validateFaqStructure(), found blank answer for question '${next.question}', returning false")
                return false
            }
        }
        return true
    }

    // modules announce their string resources through meta-data entries marked with HAS_STRING_RESOURCES
    private fun getPackagesWithStringResources(): List<String> {
        var qaPackagesWithMockedAnswers: List<String>
        // metaData is null when the manifest declares no meta-data: then no module announced any.
        val applicationMetaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        try {
            qaPackagesWithMockedAnswers = applicationMetaData?.keySet().orEmpty().filter { key ->
                key.contains("HAS_STRING_RESOURCES")
            }.mapNotNull { key ->
                applicationMetaData?.getString(key)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            AppLog.error(TAG, "getPackagesWithStringResources()" +
                            ", failed to look up the names of the modules (packages) loaded", e)
            qaPackagesWithMockedAnswers = emptyList()
        }
        return qaPackagesWithMockedAnswers
    }

    /**
     * Callers pass names already found by id(); an unknown name gives id 0, and getString then
     * throws.
     */
    private fun getStringResource(res: String): String {
        val id = context.resources.getIdentifier(res, "string", context.packageName)
        return context.resources.getString(id)
    }

    data class ViewData(
            val firstLine: String,
            val changeDeviceText: String,
            val deviceName: String,
            val deviceImageResId: Int)


    companion object {
        private val TAG = FaqPresenter::class.java.simpleName
    }
}
