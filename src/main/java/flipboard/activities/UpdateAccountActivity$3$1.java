package flipboard.activities;

import android.content.Intent;

import flipboard.app.AppInfo;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

final class UpdateAccountActivity$3$1 implements Runnable {
    final Object data;
    final FlipboardManager.ResultStatus status;
    final UpdateAccountActivity$3 this$0;

    UpdateAccountActivity$3$1(UpdateAccountActivity$3 updateAccountActivity$3, FlipboardManager.ResultStatus resultStatus, Object obj) {
        this.this$0 = updateAccountActivity$3;
        this.status = resultStatus;
        this.data = obj;
    }

    @Override
    public final void run() {
        switch (this.status) {
            case SUCCEEDED:
                Account account = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
                String value = this.this$0.username;
                account.userService.setScreenname(value);
                value = this.this$0.name;
                account.userService.setName(value);
                value = this.this$0.description;
                account.userService.setDescription(value);
                value = this.this$0.avatarUrl;
                account.userService.setProfileImageUrl(value);
                this.this$0.activity.dismissDialog(this.this$0.dialog);
                Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_UPDATE");
                intent.putExtra("name", this.this$0.name);
                intent.putExtra("profile", this.this$0.avatarUrl);
                AppInfo appInfo = AppInfo.INSTANCE;
                AppInfo.getApplication().sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                this.this$0.activity.setResult(-1, intent);
                this.this$0.activity.finish();
                this.this$0.activity.afterFinish();
                return;
            case FAILED_WITH_MESSAGE:
            case FAILED:
                String str = (String) this.data;
                this.this$0.activity.dismissDialog(this.this$0.dialog);
                this.this$0.activity.log.warning("failed to update account: %s", str);
                if (str != null && this.status == FlipboardManager.ResultStatus.FAILED_WITH_MESSAGE) {
                    this.this$0.activity.feedbackHud().show(R.drawable.progress_fail, str);
                    return;
                } else {
                    this.this$0.activity.feedbackHud().show(R.drawable.progress_fail, this.this$0.activity.getResources().getString(R.string.updateaccount_failed_title));
                    return;
                }
            default:
                return;
        }
    }
}
