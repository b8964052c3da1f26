package ma.solutions99.fieldscan.next.ui.nav

import ma.solutions99.fieldscan.next.ui.AppViewModel

/** Silent update check that the user did not start. */
suspend fun checkAppUpdate(vm: AppViewModel) {
    // The false argument is what makes this the silent, not user-started check.
    vm.updater.check(false)
}
