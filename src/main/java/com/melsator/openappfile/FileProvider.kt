package com.melsator.openappfile

/**
 * Lớp kế thừa FileProvider để phục vụ chức năng mở/chia sẻ file qua FileProvider.
 */
class FileProvider : androidx.core.content.FileProvider()
