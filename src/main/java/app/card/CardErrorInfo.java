/*
 * Turns a numeric reader result code into a fixed code and retry flag plus, for some codes, a
 * Korean message for the user. The constructor holds all the logic: it walks nested switches,
 * assigns retryable exactly once on each path, and leaves message null where no text is set.
 */
package app.card;

// Maps a card reader result code to a retry flag and an optional user message.
public final class CardErrorInfo {
    public String message;
    public final int code;
    public final boolean retryable;

    public CardErrorInfo(int i) {
        code = i;
        // 720896, 753680 and 753682 are matched here first; every other code drops to default,
        // where three more switches are tried in turn.
        switch (i) {
            case 720896:
                retryable = true;
                return;
            default: {
                switch (i) {
                    case 720900:
                        retryable = false;
                        return;
                    case 720901:
                        retryable = true;
                        return;
                }
                switch (i) {
                    case 753665:
                        retryable = false;
                        return;
                    case 753666:
                        retryable = false;
                        // Messages carry embedded \r\n or \n breaks, so display code shows them on
                        // several lines as written.
                        message = "마그네틱 오류입니다.\r\n카드를 다시 읽혀 주세요";
                        return;
                    case 753667:
                        retryable = false;
                        message = "IC카드 오류 입니다.\n 다른 카드를 이용 해 주시기 바랍니다.";
                        return;
                    case 753668:
                        retryable = false;
                        return;
                    case 753669:
                        retryable = true;
                        return;
                    case 753670:
                        retryable = false;
                        message = "카드 읽기에 실패 하였습니다\n카드 제거 후 다시 읽혀 주시거나\n다른 카드 이용 바랍니다.";
                        return;
                    case 753671:
                        retryable = true;
                        message = "IC 카드 처리 오류\n카드를 다시 읽거나 마그네틱 읽기를 시도해 주세요!";
                        return;
                    case 753672:
                        retryable = true;
                        return;
                    case 753673:
                        retryable = false;
                        return;
                }
                switch (i) {
                    case 753685:
                        retryable = false;
                        message = "IC 카드 확인에 오류가 발생하였습니다.";
                        return;
                    case 753686:
                        retryable = true;
                        message = "마그네틱 카드를 이용하여 주세요.";
                        return;
                }
                // Any code not listed in any switch is retryable with no message; 720897, for
                // example, misses all four switches and ends here with retryable = true.
                retryable = true;
                return;
            }
            case 753680:
                retryable = true;
                message = "POS 보안 정책으로 마그네틱 거래가 불가능합니다.\nIC카드를 먼저 읽혀주세요!!";
                return;
            case 753682:
                retryable = false;
                message = "모바일 재인증 후 진행해 주시기 바랍니다.";
                return;
        }
    }
}
