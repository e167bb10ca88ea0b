/*
 * Prints a bouquet ticket, then uploads the bouquet document and marks it closed and processed.
 * printBouquetTicket lets the user pick a ticket template and prints it over Bluetooth or TCP, as
 * the preferences choose. On a print error it asks whether to go on. unloadBouquetDelay blocks a
 * repeat upload within six minutes of the last processing by showing a countdown. unloadBouquet
 * sends the document and saves its new state before calling the caller's callback.
 */
package by.evmetia.tsd.global.modules

import android.content.Context
import by.evmetia.tsd.BluetoothPrinter
import by.evmetia.tsd.Printer
import by.evmetia.tsd.R
import by.evmetia.tsd.TCPPrinter
import by.evmetia.tsd.data.database.dao.AnaDao
import by.evmetia.tsd.data.database.dao.DocumentDao
import by.evmetia.tsd.data.database.entity.DocumentEntity
import by.evmetia.tsd.global.Preferences
import by.evmetia.tsd.ui.global.dialogs.CountdownDialog
import by.evmetia.tsd.ui.global.extentions.DialogExtentions
import by.evmetia.tsd.ui.obmen.lsfusion.LsfObmen
import java.util.Date

object FlowerShop {
    /**
     * The document is changed and saved locally only inside the upload callback, so date records
     * when that step ran.
     */
    private fun unloadBouquet(context: Context, entity: DocumentEntity, function: (() -> Unit)?) {
        val unloadDocument = LsfObmen(context)

        unloadDocument.unloadDocument(entity.id) {
            entity.apply {
                closed = 1
                processed = 1
                date = Date()
            }

            DocumentDao().update(entity, entity.id)

            function?.invoke()
        }
    }

    private fun unloadBouquetDelay(context: Context, entity: DocumentEntity, function: (() -> Unit)?) {
        if (entity.processed == 1) {
            val delta = Date().time - entity.date.time

            // 6 * 60 * 1000 is six minutes in milliseconds. A document processed two minutes ago
            // gives delta 120000 and a 240000 ms countdown; the upload then runs only if the
            // dialog reports false.
            if (delta < 6 * 60 * 1000) {
                CountdownDialog(context, "Повторная выгрузка букета возможна через\n",
                        true, 6 * 60 * 1000 - delta).show {
                    if (!it) unloadBouquet(context, entity, function)
                }

                return
            }
        }

        unloadBouquet(context, entity, function)
    }

    fun printBouquetTicket(context: Context, documentEntity: DocumentEntity, function: (() -> Unit)?) {
        val printServer: Printer = if (Preferences.printer.useBluetooth)
            BluetoothPrinter(context) else TCPPrinter(context)

        DialogExtentions.dialogWithSelectBouquetTicket(context) { _, ana ->

            printServer.printFlowerBouquet(AnaDao().getEntityByAna(ana.key).ticket,
                    documentEntity.id) { error, message ->

                if (error) {
                    DialogExtentions.question(context,
                            R.string.warning,
                            context.getString(R.string.print_error_continue_unload_bouquet, message)) {

                        unloadBouquetDelay(context, documentEntity, function)
                    }
                } else {
                    unloadBouquetDelay(context, documentEntity, function)
                }
            }
        }
    }
}
