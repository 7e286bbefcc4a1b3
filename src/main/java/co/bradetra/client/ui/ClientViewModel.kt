package co.bradetra.client.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ClientViewModel : ViewModel() {
    private fun refresh(silent: Boolean) {
        viewModelScope.launch {
            if (!silent) {
                _uiState.update {
                    it.copy(
                        isLoading = true,
                        message = null,
                    )
                }
            }
            // withTimeoutOrNull turns a timeout into a successful null result, and runCatching
            // turns thrown errors into failures. The three calls run one after another, so a
            // refresh can wait up to 12 s.
            val meResult = runCatching { withTimeoutOrNull(4_000L) { ServiceLocator.authRepository.me() } }
            val activeResult = runCatching {
                withTimeoutOrNull(4_000L) { ServiceLocator.clientRidesRepository().activeRide() }
            }
            val ridesResult = runCatching {
                withTimeoutOrNull(4_000L) { ServiceLocator.clientRidesRepository().getRides() }
            }
            // Thrown errors win, in the order me, active, rides. A timeout is reported only on a
            // visible refresh. A server reply with success false comes last.
            val error = when {
                meResult.isFailure -> meResult.exceptionOrNull()?.safeMessage()
                activeResult.isFailure -> activeResult.exceptionOrNull()?.safeMessage()
                ridesResult.isFailure -> ridesResult.exceptionOrNull()?.safeMessage()
                !silent && listOf(meResult, activeResult, ridesResult).any { it.getOrNull() == null } -> "Server sporo odgovara. Pokusavam ponovo."
                meResult.getOrNull()?.success == false -> meResult.getOrNull()?.message
                activeResult.getOrNull()?.success == false -> activeResult.getOrNull()?.message
                ridesResult.getOrNull()?.success == false -> ridesResult.getOrNull()?.message
                else -> null
            }
            val me = meResult.getOrNull()
            val active = activeResult.getOrNull()
            val rides = ridesResult.getOrNull()
            val currentBeforeUpdate = _uiState.value
            // If the rides call failed or timed out, the previous list is kept, so the history
            // never blanks on a slow reply.
            val allRides = rides?.data?.voznje ?: currentBeforeUpdate.rides
            val streamRides = currentBeforeUpdate.activeRides.ifEmpty { listOfNotNull(currentBeforeUpdate.activeRide) }
            val streamIds = streamRides.map { it.id }.toSet()
            val streamGroups = streamRides.mapNotNull { it.grupaId }.toSet()
            val apiActiveRides = active?.data?.voznje ?: active?.data?.voznja?.let { listOf(it) }
            // A stream ride, matched by id or group, that the history already shows as finished
            // clears the active list even when the API returned none.
            val apiSawFinishedWithoutActiveList = allRides.any {
                it.status in CLIENT_FINISHED_STATUSES &&
                    (it.id in streamIds || (it.grupaId != null && it.grupaId in streamGroups))
            }
            val activeRides = when {
                !apiActiveRides.isNullOrEmpty() -> apiActiveRides
                apiSawFinishedWithoutActiveList -> emptyList()
                // Ako API ne vrati aktivne vožnje, zadrži nezavršene vožnje iz stream liste.
                streamRides.isNotEmpty() -> {
                    allRides.filter {
                        it.status !in CLIENT_FINISHED_STATUSES &&
                            (it.id in streamIds || (it.grupaId != null && it.grupaId in streamGroups))
                    }.ifEmpty {
                        // Bez odgovora servera zadrži stream listu; uz odgovor samo ako neka vožnja još čeka.
                        if (active != null) {
                            // Only rides still in a sticky waiting status survive a server reply
                            // that lists nothing active.
                            if (streamRides.any { it.status in CLIENT_STICKY_WAITING_STATUSES }) streamRides else emptyList()
                        } else {
                            streamRides
                        }
                    }
                }
                else -> emptyList()
            }
            // This needs a real server answer with nothing active. It matches only the exact
            // "zavrsena" status, which is narrower than CLIENT_FINISHED_STATUSES.
            val finishedStreamRides = if (streamRides.isNotEmpty() && active != null && activeRides.isEmpty()) {
                allRides.filter { ride ->
                    ride.status == "zavrsena" &&
                        (ride.id in streamIds || (ride.grupaId != null && ride.grupaId in streamGroups))
                }
            } else {
                emptyList()
            }
            val receiptRides = when {
                activeRides.isNotEmpty() -> emptyList()
                finishedStreamRides.isNotEmpty() -> finishedStreamRides
                // An older receipt stays only while the Ride tab is open.
                currentBeforeUpdate.selectedTab == ClientTab.Ride -> currentBeforeUpdate.lastReceiptRides
                else -> emptyList()
            }
            val oldActive = currentBeforeUpdate.activeRide

            // Samo prihvaćena/dodijeljena vožnja otvara mapu.
            val waitingRide = activeRides.firstOrNull { ride ->
                ride.vozacId != null && ride.status in CLIENT_MAP_STATUSES
            }
            // The ride counts as newly accepted only if its stream copy had no driver yet or was
            // still waiting, so the message fires once, on that change.
            val acceptedRide = activeRides.firstOrNull { ride ->
                val streamRide = streamRides.firstOrNull { it.id == ride.id }
                    ?: streamRides.firstOrNull { it.grupaId != null && it.grupaId == ride.grupaId }
                ride.vozacId != null &&
                    (streamRide?.vozacId == null || streamRide.status in CLIENT_STICKY_WAITING_STATUSES) &&
                    ride.status !in SEARCHING_RIDE_STATUSES
            }
            val prepPickupMessage = acceptedRide?.let { ride ->
                val license = ride.vozacBradeTraLicenca.orEmpty().trim()
                if (license.isNotBlank()) "Vozač $license je prihvatio vožnju i kreće ka klijentu." else null
            }
            val acceptedMessage = acceptedRide?.let { ride ->
                val license = ride.vozacBradeTraLicenca.orEmpty().trim()
                if (license.isNotBlank()) {
                    "Vozač sa licencom $license je primio vašu vožnju."
                } else {
                    "Vozač je primio vašu vožnju."
                }
            }
            val nextTab = when {
                // The view switches to Map only when the waiting ride's id or status changed, so
                // an unchanged ride does not pull the user back on every refresh.
                waitingRide != null && (
                    oldActive?.id != waitingRide.id ||
                        oldActive.status != waitingRide.status
                    ) -> ClientTab.Map
                streamRides.isNotEmpty() &&
                    active != null &&
                    activeRides.isEmpty() &&
                    finishedStreamRides.isNotEmpty() -> ClientTab.Ride
                else -> currentBeforeUpdate.selectedTab
            }
            _uiState.update { current ->
                val newActiveRide = activeRides.firstOrNull()
                current.copy(
                    isInitializing = false,
                    isLoading = false,
                    message = when {
                        // The accepted notice shows even on silent refreshes.
                        acceptedMessage != null -> acceptedMessage
                        silent -> current.message
                        else -> error
                    },
                    client = me?.data?.klijent ?: if (active?.data?.voznja != null) current.client else null,
                    activeRide = newActiveRide,
                    activeRides = activeRides,
                    lastReceiptRides = receiptRides,
                    rides = allRides,
                    selectedTab = nextTab,
                )
            }
        }
    }
}
