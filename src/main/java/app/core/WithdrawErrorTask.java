/*
 * Posts a failure state to the withdraw screen. Every type first clears the busy state and then
 * shows an error status. Type 0 reports a failed calculation. Type 1 reports that no
 * payment-system reply arrived and reloads the data. Any other type reports a load failure.
 */
package app.core;

import com.dalvefen.mobile.WithdrawActivity;

public final class WithdrawErrorTask implements Runnable {
    public final int type;
    public final WithdrawActivity activity;

    public WithdrawErrorTask(WithdrawActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (type) {
            case 0:
                activity.setBusy("", false);
                activity.showStatus("Не удалось рассчитать вывод. Проверьте интернет.", true);
                return;
            case 1:
                activity.setBusy("", false);
                activity.showStatus("Ответ платёжной системы не получен. Обновите историю заявок перед повторной попыткой.", true);
                activity.loadData(true);
                return;
            default:
                activity.setBusy("", false);
                activity.showStatus("Не удалось загрузить вывод. Проверьте withdraw.php и интернет.", true);
        }
    }
}
