/*
 * Shared constants for the app, all in one companion object. They include JSON field names for
 * request and response bodies, download states, navigation and category identifiers, HTTP
 * settings, and the request-type codes that ServerConnection.getData switches on. Each one is a
 * const val, so the compiler inlines the value at every use site.
 */
package com.mireren.onplay.common

class Define {
    companion object {
        /**
         * GET and POST are the method values that ServerConnection passes as the second argument
         * of HttpsConnection.
         */
        const val JSON = "json"
        const val METHOD = "method"
        const val GET = "GET"
        const val POST = "POST"
        const val CONTENTTYPE = "CONTENT-TYPE"

        /**
         * These are exact wire field names. ServerConnection reads JSON_BBS_IDX, JSON_FILE_IDX and
         * JSON_PAYTYPE from its input and writes JSON_LOGIN_TOKEN, JSON_USER_KEY and JSON_IDXS
         * into outgoing bodies, so editing a string renames that field on the wire. Note that
         * JSON_PAYTYPE is camelCase ("payType") while most keys here are snake_case.
         */
        const val JSON_RESULT = "result"
        const val JSON_CODE = "code"
        const val JSON_PRIORITY = "priority"
        const val JSON_USER_KEY = "user_key"
        const val JSON_MESSAGE = "message"
        const val JSON_VALUES = "values"
        const val JSON_STATUS = "status"
        const val JSON_COUNT = "count"
        const val JSON_TOTAL_PAGE = "total_page"
        const val JSON_TOTAL_COUNT = "total_count"
        const val JSON_LOG_IDX = "log_idx"
        const val JSON_FILE_NAME = "file_name"
        const val JSON_FILE_IDX = "file_idx"
        const val JSON_BBS_IDX = "bbs_idx"
        const val JSON_FILE_NO = "file_no"
        const val JSON_FILE_SIZE = "file_size"
        const val JSON_PLAY_TIME = "play_time"
        const val JSON_DOWN_SIZE = "down_size"
        const val JSON_TITLE = "title"
        const val JSON_DIVISION = "division"
        const val JSON_THUMBNAIL = "thumbnail"
        const val JSON_DURATION = "duration"
        const val JSON_HASH = "hash"
        const val JSON_ENCODE = "encode"
        const val JSON_EXPIRE_TIME = "expire_time"
        const val JSON_FLAG_HD = "flag_hd"
        const val JSON_LOGIN_TOKEN = "login_token"
        const val JSON_KEY = "key"
        const val JSON_DOWN_URL = "down_url"
        const val JSON_MOBILE_FILE_SIZE = "mobile_file_size"
        const val JSON_FLAG_ADULT = "flag_adult"
        const val JSON_FLAG_COPY = "flag_copy"
        const val JSON_DOWNLOAD = "download"
        const val JSON_CATEGORY = "category"
        const val JSON_BUY_LIST = "buy_list"
        const val JSON_REGDATE = "regdate"
        const val JSON_IDXS = "idxs"
        const val JSON_PAYTYPE = "payType"
        const val JSON_PAGE = "page"
        const val JSON_CATEGORY_NUMBER = "category_number"
        const val JSON_MD5SUM_HASH = "md5sum_hash"
        const val JSON_WISH_LIST = "wish_list"
        const val JSON_SUBCATEGORY = "sub_category"
        const val JSON_REAL_NAME = "real_name"
        const val JSON_CASH = "cash"
        const val JSON_PRICE = "price"
        const val JSON_SIZE= "size"
        const val JSON_VIEWINDEX = "viewIndex"
        const val JSON_DELETED_ROWS = "deleted_rows"

        // 다운로드 상태
        const val DOWNLOAD_WAIT = 0
        /**
         * Download states are consecutive Ints from 0 to 4. A new state needs a number that is not
         * yet used here.
         */
        const val DOWNLOAD_ING = 1
        const val DOWNLOAD_STOP = 2
        const val DOWNLOAD_COMPLETE = 3
        const val DOWNLOAD_ERROR = 4

        const val SCRIPT_LOGIN = 1

        // event
        const val EVENT_DIALOG = "event_dialog"
        const val EVENT_RECEIVE = "event_receive"

        // Table
        const val TABLE_LASTPLAY = "lastPlay"
        const val TABLE_FILEINFO = "fileInfo"
        const val TABLE_NEWFILE = "newFile"

        const val PROGRESS = "progress"
        const val SHAKE = "shake"

        // Http(url connection) Error
        const val HTTP_OK = "200"
        const val H_CONTECTED_ERR = 101
        const val HTTP_READ_TIMEOUT = 5000
        const val HTTP_CONNECT_TIMEOUT = 5000

        // 네비게이션 카테고리
        const val CATEGORY_MOVIE_NUM = 11000
        const val CATEGORY_TV_NUM = 12000
        const val CATEGORY_STUDY_NUM = 18000
        const val CATEGORY_ANI_NUM = 13000
        const val CATEGORY_ADULT_NUM = 21100
        const val CATEGORY_TOTAL_NUM = 0

        const val CATEGORY_MOVIE = "영화"
        const val CATEGORY_TV = "방송"
        const val CATEGORY_STUDY = "교육"
        const val CATEGORY_ANI = "애니"
        const val CATEGORY_ADULT = "성인"
        const val CATEGORY_TOTAL = "전체"

        // 네비게이션
        const val LOCKER = 1
        const val DOWNLOAD = 2
        const val PURCHASE = 3
        const val WISH = 4
        const val SETTING = 5

        // DownloadCancel
        const val ALL = 0

        // file i/o
        const val BUFFER_SIZE = 1024

        // api 전송 전용
        const val H_PURCHASE_LIST = 201
        const val H_PURCHASE_DEL = 202
        const val H_WISH_LIST = 211
        const val H_WISH_DEL = 212
        const val H_DOWNLOAD_REQUEST = 221
    }
}
