/*
 * Translates Russian UI text into the user's chosen language and maps language codes to flags,
 * display names and Locales. The choice is stored under "app_language" in the app's private
 * preferences, where "system" means follow the device. getEffectiveLanguage turns that choice into
 * one of seven supported codes, and the flag, Locale and translation lookups start from it.
 * translate resolves a string by trying a per-language row in TranslationTable, then the English
 * map built in the static block, then hard-coded prefix and suffix rules for messages with
 * variable parts, and finally returns the input unchanged. translateView applies translate to a
 * whole view tree, and showLanguageDialog offers the eight choices.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.mobile.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Declared abstract and given only static members, so it is used through the class name rather
 * than instantiated.
 */
public abstract class Localizer
{
  /**
   * Maps Russian source text to English text. It is raw-typed, so translate casts values back to
   * String. The static block fills it once when the class is initialized; because it is public and
   * mutable, addTranslation can add or replace entries afterwards.
   */
  public static final HashMap translations = new HashMap();

  // English fallback for Russian UI strings; the other languages are looked up in TranslationTable first.
  static
  {
    // Keys must equal the displayed Russian string exactly, including the single-character
    // ellipsis, punctuation and spacing, because translate looks them up with HashMap.get on the
    // whole text.
    addTranslation("Загрузка…", "Loading…");
    addTranslation("Войдите в аккаунт Dalvefen", "Sign in to your Dalvefen account");
    addTranslation("Начать работу в Dalvefen", "Start using Dalvefen");
    addTranslation("Нажмите, чтобы начать", "Tap to start");
    addTranslation("Мобильный кабинет", "Mobile dashboard");
    addTranslation("Обновить данные", "Refresh data");
    addTranslation("Выйти из аккаунта", "Sign out");
    addTranslation("Добро пожаловать в Dalvefen", "Welcome to Dalvefen");
    addTranslation("Войдите или создайте аккаунт, чтобы начать выполнение заданий.", "Sign in or create an account to start completing tasks.");
    addTranslation("Вход", "Sign in");
    addTranslation("Регистрация", "Registration");
    addTranslation("С возвращением", "Welcome back");
    addTranslation("Пользователь", "User");
    addTranslation("Обновлено только что", "Updated just now");
    addTranslation("Баланс", "Balance");
    addTranslation("Рейтинг", "Rating");
    addTranslation("Сегодня", "Today");
    addTranslation("За 7 дней", "Last 7 days");
    addTranslation("Выполнено", "Completed");
    addTranslation("История заработка", "Earnings history");
    addTranslation("Начать выполнение", "Start completing tasks");
    addTranslation("Серфинг", "Surfing");
    addTranslation("Сейчас нет доступных заданий", "No tasks available right now");
    addTranslation("Профиль", "Profile");
    addTranslation("История", "History");
    addTranslation("Финансы", "Finance");
    addTranslation("Главная", "Home");
    addTranslation("Назад", "Back");
    addTranslation("Обновить", "Update");
    addTranslation("Аватар", "Avatar");
    addTranslation("Изменить аватар", "Change avatar");
    addTranslation("Нажмите на аватар, чтобы изменить", "Tap the avatar to change it");
    addTranslation("Рекламный", "Advertising");
    addTranslation("Данные аккаунта", "Account details");
    addTranslation("Дата регистрации", "Registration date");
    addTranslation("Личные данные", "Personal details");
    addTranslation("Не заполнены", "Not completed");
    // Russian gendered forms such as this one and the next are separate keys, even though both map
    // to the same English text.
    addTranslation("Не указан", "Not specified");
    addTranslation("Не указана", "Not specified");
    addTranslation("Изменить email", "Change email");
    addTranslation("Изменить пароль", "Change password");
    addTranslation("PIN-код для реквизитов", "PIN for payment details");
    addTranslation("Получить PIN на email", "Send PIN by email");
    addTranslation("Платёжные реквизиты", "Payment details");
    addTranslation("Реквизиты", "Payment details");
    addTranslation("Управление аккаунтом", "Account management");
    addTranslation("Проверить обновление", "Check for updates");
    addTranslation("Защита реквизитов", "Payment details protection");
    addTranslation("Для изменения нужен PIN из письма", "A PIN from the email is required to make changes");
    addTranslation("Реквизиты для вывода", "Withdrawal details");
    addTranslation("Не привязан", "Not linked");
    addTranslation("Открыть", "Open");
    addTranslation("Старые реквизиты сохраняются в истории и не могут быть повторно использованы — это штатная защита сайта.", "Old payment details remain in history and cannot be reused. This is the website’s standard security measure.");
    addTranslation("Создайте аккаунт", "Create an account");
    addTranslation("Регистрация выполняется прямо в приложении.", "Registration is completed directly in the app.");
    addTranslation("Логин", "Username");
    addTranslation("Логин или Email", "Username or email");
    addTranslation("Введите логин или email", "Enter username or email");
    addTranslation("Email", "Email");
    addTranslation("Пароль", "Password");
    addTranslation("Введите пароль", "Enter password");
    addTranslation("Реферер — необязательно", "Referrer — optional");
    addTranslation("Логин пригласившего", "Referrer username");
    addTranslation("Зарегистрироваться", "Create account");
    addTranslation("У меня уже есть аккаунт", "I already have an account");
    addTranslation("Войдите в Dalvefen, чтобы продолжить выполнение заданий.", "Sign in to Dalvefen to continue completing tasks.");
    addTranslation("Войти", "Sign in");
    addTranslation("Создать аккаунт", "Create account");
    // The two spaces after the arrow are part of the key, so the view text must contain both of
    // them for this entry to match.
    addTranslation("‹  Назад", "‹  Back");
    addTranslation("От 3 до 15 символов", "3 to 15 characters");
    addTranslation("Минимум 5 символов", "At least 5 characters");
    addTranslation("Без CAPTCHA. Защита от перебора выполняется на сервере.", "No CAPTCHA. Brute-force protection is handled by the server.");
    addTranslation("Домой", "Home");
    addTranslation("Подготовка задания", "Preparing task");
    addTranslation("Ищем первое доступное задание…", "Looking for the first available task…");
    addTranslation("Повторить", "Retry");
    addTranslation("Задание", "Task");
    addTranslation("Последние выполненные задания", "Latest completed tasks");
    addTranslation("Выполненных заданий пока нет.", "No completed tasks yet.");
    addTranslation("Тип задания", "Task type");
    addTranslation("Сегодня задач", "Tasks today");
    // A complete entry wins over a prefix rule: "Доступно: 0" is found here before the "Доступно:
    // " row in translate is tried, while any other count goes through that row.
    addTranslation("Доступно: 0", "Available: 0");
    addTranslation("Заполнить имя, пол и дату рождения", "Add name, gender and date of birth");
    addTranslation("Как и на сайте, личные данные можно заполнить один раз.", "As on the website, personal details can be entered only once.");
    addTranslation("Имя", "Name");
    addTranslation("Выберите пол", "Select gender");
    addTranslation("Выбрать дату рождения", "Select date of birth");
    addTranslation("Текущий пароль", "Current password");
    addTranslation("Новый email", "New email");
    addTranslation("На новый адрес придёт ссылка подтверждения. До подтверждения повторный вход может быть ограничен настройками сайта.", "A confirmation link will be sent to the new address. Until confirmation, signing in again may be restricted by the website settings.");
    addTranslation("Новый пароль", "New password");
    addTranslation("Повторите новый пароль", "Repeat new password");
    addTranslation("После изменения пароля потребуется повторный вход.", "You will need to sign in again after changing the password.");
    addTranslation("PIN из письма", "PIN from email");
    addTranslation("Потребуется пароль и подтверждение письмом", "Password and email confirmation required");
    addTranslation("Потребуется текущий пароль", "Current password required");
    // Maps a string to itself. A hit still ends translate's search, so no prefix or suffix rule is
    // tried for this text.
    addTranslation("YooMoney, FaucetPay, Azvox, Volet", "YooMoney, FaucetPay, Azvox, Volet");
    addTranslation("Язык приложения", "App language");
    addTranslation("Выберите язык", "Choose language");
    addTranslation("Системный", "System default");
    addTranslation("Русский", "Russian");
    addTranslation("Английский", "English");
    addTranslation("Язык изменён", "Language changed");
    addTranslation("Автоматически по языку телефона", "Automatically follows the phone language");
    addTranslation("Выйти из аккаунта?", "Sign out?");
    addTranslation("Для следующего входа потребуется логин и пароль.", "You will need your username and password to sign in again.");
    addTranslation("Отмена", "Cancel");
    addTranslation("Выйти", "Sign out");
    addTranslation("Выходим из аккаунта…", "Signing out…");
    addTranslation("Вы вышли из аккаунта", "You have signed out");
    addTranslation("Не удалось выйти. Проверьте подключение к сети.", "Could not sign out. Check your internet connection.");
    // Different Russian keys may share one English value, because the map is keyed only by the
    // Russian side.
    addTranslation("Не удалось выйти. Проверьте интернет.", "Could not sign out. Check your internet connection.");
    addTranslation("Не удалось проверить обновление", "Could not check for updates");
    addTranslation("Позже", "Later");
    addTranslation("Ссылка на APK не настроена", "APK link is not configured");
    addTranslation("Ссылка не настроена", "Link is not configured");
    addTranslation("Не найдено приложение для открытия ссылки", "No app found to open the link");
    addTranslation("Вход выполнен", "Signed in successfully");
    addTranslation("Проверяем данные…", "Checking details…");
    addTranslation("Не удалось подключиться к серверу", "Could not connect to the server");
    addTranslation("Создаём аккаунт…", "Creating account…");
    addTranslation("Данные обновлены", "Data updated");
    addTranslation("Обновляем данные…", "Refreshing data…");
    addTranslation("Загружаем кабинет…", "Loading dashboard…");
    addTranslation("Не удалось подключиться к серверу. Нажмите обновить.", "Could not connect to the server. Tap refresh.");
    addTranslation("Заданий пока нет", "No tasks available");
    addTranslation("Новых заданий нет", "No new tasks");
    addTranslation("Можно начать выполнение", "Ready to start");
    addTranslation("Нет сети", "No connection");
    addTranslation("Ошибка подключения", "Connection error");
    addTranslation("Не удалось получить задание", "Could not get the task");
    addTranslation("Не удалось получить задание. Проверьте интернет и серверный API.", "Could not get the task. Check the internet connection and server API.");
    addTranslation("Нужно привязать YouTube", "YouTube account required");
    addTranslation("Открыть профиль", "Open profile");
    addTranslation("Проверить ещё раз", "Check again");
    addTranslation("На главную", "Go home");
    addTranslation("Задание подтверждено", "Task confirmed");
    addTranslation("Небезопасное соединение заблокировано", "Unsafe connection blocked");
    addTranslation("Внешний переход заблокирован — продолжайте просмотр внутри приложения", "External navigation blocked — continue viewing inside the app");
    addTranslation("Просмотр активен", "Viewing is active");
    addTranslation("Серфинг остановлен", "Surfing stopped");
    addTranslation("Ролик воспроизводится внутри приложения", "The video is playing inside the app");
    addTranslation("Просмотр засчитан. Открываем следующую ссылку…", "View counted. Opening the next link…");
    addTranslation("Просмотр засчитан. Открываем следующий ролик…", "View counted. Opening the next video…");
    addTranslation("Ошибка проверки просмотра", "View verification error");
    addTranslation("Следующее задание", "Next task");
    addTranslation("Загружаем историю…", "Loading history…");
    addTranslation("Не удалось загрузить историю", "Could not load history");
    addTranslation("Не удалось загрузить историю. Проверьте интернет и серверный файл history.php.", "Could not load history. Check the internet connection and history.php.");
    addTranslation("Начислено", "Credited");
    addTranslation("Обновляем профиль…", "Refreshing profile…");
    addTranslation("Не удалось загрузить настройки профиля.", "Could not load profile settings.");
    addTranslation("Не удалось загрузить профиль. Проверьте интернет и файл profile.php.", "Could not load the profile. Check the internet connection and profile.php.");
    addTranslation("Настройки недоступны", "Settings unavailable");
    addTranslation("Сначала обновите профиль", "Refresh the profile first");
    addTranslation("Не найдено приложение для выбора изображения", "No app found to select an image");
    addTranslation("Личные данные уже заполнены", "Personal details are already completed");
    addTranslation("Сохранить", "Save");
    addTranslation("Заполните имя, пол и дату рождения", "Enter your name, gender and date of birth");
    addTranslation("Введите корректный email и текущий пароль", "Enter a valid email and your current password");
    addTranslation("Изменить", "Change");
    addTranslation("Проверьте заполнение полей и совпадение паролей", "Check all fields and make sure the passwords match");
    addTranslation("Получить PIN-код?", "Send a PIN?");
    addTranslation("Пятизначный PIN будет отправлен на email аккаунта и будет действовать 60 минут.", "A five-digit PIN will be sent to the account email and will remain valid for 60 minutes.");
    addTranslation("Отправить", "Send");
    addTranslation("Отправляем PIN…", "Sending PIN…");
    addTranslation("Пароль изменён", "Password changed");
    addTranslation("Вернитесь на главную и войдите в аккаунт заново.", "Return to the home screen and sign in again.");
    addTranslation("Не удалось выполнить действие. Проверьте интернет.", "Could not complete the action. Check your internet connection.");
    addTranslation("Подготавливаем и загружаем аватар…", "Preparing and uploading avatar…");
    addTranslation("Аватар обновлён", "Avatar updated");
    addTranslation("Не удалось обновить аватар", "Could not update avatar");
    addTranslation("Не удалось прочитать изображение", "Could not read the image");
    addTranslation("Минимальный размер аватара — 60×60 пикселей", "Minimum avatar size is 60×60 pixels");
    addTranslation("Изображение слишком вытянуто. Выберите более квадратную фотографию.", "The image is too narrow. Choose a more square photo.");
    addTranslation("Не удалось уменьшить изображение до 100 КБ", "Could not reduce the image below 100 KB");
    addTranslation("Загружаем реквизиты…", "Loading payment details…");
    addTranslation("Сессия завершена. Войдите заново.", "Session expired. Sign in again.");
    addTranslation("Не удалось загрузить реквизиты. Проверьте файл profile.php.", "Could not load payment details. Check profile.php.");
    addTranslation("Для изменения реквизитов получите PIN на email аккаунта.", "Request a PIN by email to change payment details.");
    addTranslation("Сначала обновите реквизиты", "Refresh payment details first");
    addTranslation("Номер счёта: от 12 до 16 цифр, обычно начинается с 41001", "Account number: 12 to 16 digits, usually starts with 41001");
    addTranslation("USDT-адрес, привязанный к аккаунту FaucetPay", "USDT address linked to the FaucetPay account");
    addTranslation("Формат: W и до 10 цифр", "Format: W followed by up to 10 digits");
    addTranslation("Введите email Volet", "Enter Volet email");
    addTranslation("Введите корректный email", "Enter a valid email");
    addTranslation("Введите реквизиты и пятизначный PIN", "Enter payment details and the five-digit PIN");
    addTranslation("Отправить PIN на email?", "Send PIN by email?");
    addTranslation("PIN действует 60 минут и используется для безопасной смены платёжных реквизитов.", "The PIN is valid for 60 minutes and is used to securely change payment details.");
    addTranslation("Сначала обновите страницу", "Refresh the page first");
    addTranslation("Не удалось выполнить запрос", "Could not complete the request");
    addTranslation("Готово", "Done");
    addTranslation("Женщина", "Female");
    addTranslation("Мужчина", "Male");
    // Lower-case forms are separate keys because the lookup is case-sensitive, so "Мужчина" and
    // "мужчина" each need their own entry.
    addTranslation("мужчина", "male");
    addTranslation("женщина", "female");
    addTranslation("пол не указан", "gender not specified");
    addTranslation("Имя не указано", "Name not specified");
    addTranslation("дата рождения не указана", "date of birth not specified");
    addTranslation("Дата не указана", "Date not specified");
    addTranslation("Данные уже заполнены и защищены от изменения", "Details are already completed and protected from changes");
    addTranslation("PIN активен", "PIN is active");
    addTranslation("60 минут", "60 minutes");
    // Covers the marker when it stands alone. Longer strings ending with it are handled by the
    // suffix rules in translate, which also give the five non-English languages.
    addTranslation(" · подтверждён", " · confirmed");
    addTranslation(" · не подтверждён", " · not confirmed");
    addTranslation("Изменяем email…", "Changing email…");
    addTranslation("Изменяем пароль…", "Changing password…");
    addTranslation("На сервере старая версия серфинга", "The server uses an outdated surfing version");
    addTranslation("На сервере старый YouTube-маршрут", "The server uses an outdated YouTube route");
    addTranslation("Не удалось загрузить аватар", "Could not load avatar");
    addTranslation("Не удалось открыть задание", "Could not open the task");
    addTranslation("От 3 до 15 символов: латиница, цифры и _", "3 to 15 characters: Latin letters, numbers and _");
    addTranslation("Пароль должен содержать минимум 5 символов", "Password must contain at least 5 characters");
    addTranslation("Повтор…", "Retrying…");
    addTranslation("Проверяем…", "Checking…");
    addTranslation("Сессия завершена", "Session expired");
    addTranslation("Сессия завершена. Войдите в аккаунт заново.", "Session expired. Sign in again.");
    addTranslation("Сохраняем личные данные…", "Saving personal details…");

    // Long messages are matched only as whole strings. Any difference in wording or spacing makes
    // the lookup miss, and translate then returns the Russian text unless a prefix or suffix rule
    // applies.
    addTranslation("Замените /public_html/api/mobile/task.php и /public_html/api/mobile/serf_heartbeat.php файлами версии 1.14. Новая версия открывает внешние ссылки напрямую и подтверждает их heartbeat-запросами.", "Replace /public_html/api/mobile/task.php and /public_html/api/mobile/serf_heartbeat.php with the version 1.14 files. The new version opens external links directly and confirms them using heartbeat requests.");
    addTranslation("Приложение получило обычную страницу сайта вместо Dalvefen Player. Замените /public_html/api/mobile/task.php и загрузите /public_html/api/mobile/youtube_player.php из server_patch версии 1.14.", "The app received a regular website page instead of Dalvefen Player. Replace /public_html/api/mobile/task.php and upload /public_html/api/mobile/youtube_player.php from the version 1.14 server_patch.");


    addTranslation("Обновлён список языков: русский, английский, украинский, польский, испанский, немецкий и французский.", "Language list updated: Russian, English, Ukrainian, Polish, Spanish, German and French.");

    addTranslation("Авторизация прошла успешно", "Signed in successfully");
    addTranslation("Неверный логин или пароль", "Incorrect username or password");
    // Text that differs only by a trailing period needs its own entry, as with this key and the
    // next.
    addTranslation("Аккаунт заблокирован", "Account blocked");
    addTranslation("Аккаунт заблокирован.", "Account blocked.");
    addTranslation("Сначала активируйте аккаунт по ссылке из письма", "Activate the account using the link in the email first");
    addTranslation("Аккаунт создан", "Account created");
    addTranslation("Аккаунт создан. Активируйте его по ссылке из письма.", "Account created. Activate it using the link in the email.");
    addTranslation("Этот логин уже занят", "This username is already taken");
    addTranslation("Этот email уже используется", "This email is already in use");
    addTranslation("Введите логин и пароль", "Enter username and password");
    addTranslation("Профиль загружен.", "Profile loaded.");
    addTranslation("Личные данные сохранены.", "Personal details saved.");
    addTranslation("Email изменён. Подтвердите новый адрес по ссылке из письма.", "Email changed. Confirm the new address using the link in the email.");
    addTranslation("Пароль изменён. Войдите в аккаунт заново.", "Password changed. Sign in again.");
    addTranslation("PIN отправлен на email и действует 60 минут.", "The PIN was sent by email and is valid for 60 minutes.");
    addTranslation("PIN-код неверный или срок его действия истёк.", "The PIN is incorrect or has expired.");
    addTranslation("Текущий пароль указан неверно.", "The current password is incorrect.");
    addTranslation("Новые пароли не совпадают.", "The new passwords do not match.");
    addTranslation("Введите корректный email.", "Enter a valid email.");
    addTranslation("Доступных ссылок серфинга сейчас нет.", "No surfing links are available right now.");
    addTranslation("Доступных роликов YouTube сейчас нет.", "No YouTube videos are available right now.");
    addTranslation("Доступных роликов RuTube сейчас нет.", "No RuTube videos are available right now.");
    addTranslation("Просмотр засчитан. Награда начислена.", "View counted. Reward credited.");
    addTranslation("Сессия завершена. Войдите в приложение заново.", "Session expired. Sign in to the app again.");
    addTranslation("Эти реквизиты уже используются другим пользователем.", "These payment details are already used by another user.");

    addTranslation("Эти реквизиты уже использовались ранее и недоступны для повторной привязки.", "These payment details were used before and cannot be linked again.");

    addTranslation("Валюта приложения", "App currency");
    addTranslation("Российский рубль", "Russian ruble");
    addTranslation("Доллар США", "US dollar");
    addTranslation("Выберите валюту", "Choose currency");
    addTranslation("Применить", "Apply");
    addTranslation("Курс пока недоступен", "Exchange rate is currently unavailable");

    addTranslation("Вывод средств", "Withdraw funds");
    addTranslation("Выплата прямо из приложения", "Withdraw directly from the app");
    addTranslation("Доступно для вывода", "Available to withdraw");
    // Keys ending in ": " match only when the text is exactly that label. If a value is appended
    // into the same string, the whole-string lookups miss, and none of the prefix rules in
    // translate covers this label.
    addTranslation("Лимит одной выплаты: ", "Single withdrawal limit: ");
    // The full string with its value is listed separately, so this exact text still matches.
    addTranslation("Лимит одной выплаты: 0 ₽", "Single withdrawal limit: 0 ₽");
    addTranslation("Вывод доступен", "Withdrawal available");
    addTranslation("Следующий вывод: ", "Next withdrawal: ");
    addTranslation("Платёжная система", "Payment system");
    addTranslation("Выберите систему", "Choose a system");
    addTranslation("Выберите платёжную систему", "Choose a payment system");
    addTranslation("Сумма вывода", "Withdrawal amount");
    addTranslation("Рассчитать и продолжить", "Calculate and continue");
    addTranslation("Подтверждение выплаты", "Withdrawal confirmation");
    addTranslation("Для подтверждения выплаты введите пароль от аккаунта Dalvefen. Код на email для обычного вывода не требуется.", "Enter your Dalvefen account password to confirm the withdrawal. An email code is not required for a normal withdrawal.");
    addTranslation("Для обычного вывода используется пароль от аккаунта. Код на email не требуется.", "Normal withdrawals are confirmed with your account password. No email code is required.");
    addTranslation("Пароль от аккаунта", "Account password");
    addTranslation("Введите пароль от аккаунта.", "Enter your account password.");
    addTranslation("Пароль используется только для подтверждения этой выплаты и не сохраняется приложением. После подтверждения не закрывайте приложение до получения результата.", "The password is used only to confirm this withdrawal and is not stored by the app. After confirmation, do not close the app until the result is received.");
    addTranslation("Для вывода нужен действующий PIN из письма.", "A valid PIN from the email is required to withdraw.");
    addTranslation("Последние заявки", "Recent requests");
    addTranslation("Заявок на вывод пока нет.", "No withdrawal requests yet.");
    addTranslation("недоступно", "unavailable");
    addTranslation("нет реквизитов", "no payment details");
    addTranslation("Кошелёк: ", "Wallet: ");
    addTranslation("Минимум: ", "Minimum: ");
    addTranslation("Комиссия: ", "Fee: ");
    addTranslation("Платёжная система временно недоступна.", "The payment system is temporarily unavailable.");
    addTranslation("Укажите реквизиты в разделе «Финансы».", "Add payment details in the Finance section.");
    addTranslation("Выберите доступную систему с привязанными реквизитами.", "Choose an available system with linked payment details.");
    addTranslation("Укажите сумму вывода.", "Enter the withdrawal amount.");
    addTranslation("Подтвердить вывод", "Confirm withdrawal");
    addTranslation("Система: ", "System: ");
    addTranslation("Реквизиты: ", "Payment details: ");
    addTranslation("С баланса: ", "From balance: ");
    addTranslation("К получению: ", "Amount to receive: ");
    addTranslation("Курс операции: 1 USD = ", "Transaction rate: 1 USD = ");
    addTranslation("Вывести", "Withdraw");
    addTranslation("Введите пятизначный PIN из письма.", "Enter the five-digit PIN from the email.");
    addTranslation("PIN действует 60 минут и подтверждает вывод средств и изменение реквизитов.", "The PIN is valid for 60 minutes and confirms withdrawals and payment detail changes.");
    addTranslation("Загружаем данные вывода…", "Loading withdrawal data…");
    addTranslation("Не удалось загрузить вывод. Проверьте withdraw.php и интернет.", "Could not load withdrawals. Check withdraw.php and your internet connection.");
    addTranslation("Рассчитываем выплату…", "Calculating withdrawal…");
    addTranslation("Не удалось рассчитать вывод. Проверьте интернет.", "Could not calculate the withdrawal. Check your internet connection.");
    addTranslation("Отправляем выплату… Не закрывайте приложение.", "Sending the withdrawal… Do not close the app.");
    addTranslation("Ответ платёжной системы не получен. Обновите историю заявок перед повторной попыткой.", "No response was received from the payment system. Refresh withdrawal history before trying again.");
    addTranslation("Не удалось отправить PIN. Проверьте интернет и SMTP сайта.", "Could not send the PIN. Check the internet connection and the website SMTP settings.");
    addTranslation("После подтверждения запрос будет отправлен платёжной системе. Не закрывайте приложение до получения результата.", "After confirmation, the request will be sent to the payment system. Do not close the app until a result is received.");

    // Short status words are matched as whole strings and translate only when the word is passed
    // by itself.
    addTranslation("Выплачено", "Paid");
    addTranslation("Ошибка", "Failed");
    addTranslation("На проверке", "Under review");
    addTranslation("Обрабатывается", "Processing");
    addTranslation("Не удалось загрузить вывод", "Could not load withdrawals");
    addTranslation("Не удалось рассчитать вывод", "Could not calculate withdrawal");
    addTranslation("Не удалось выполнить вывод", "Could not complete withdrawal");

    addTranslation("Пустой ответ сервера", "Empty server response");
    addTranslation("Данные вывода загружены.", "Withdrawal data loaded.");
    addTranslation("Проверьте сумму и подтвердите вывод PIN-кодом.", "Check the amount and confirm the withdrawal with your PIN.");

    addTranslation("Выплата успешно выполнена.", "Withdrawal completed successfully.");

    addTranslation("Платёжная система не вернула однозначный ответ. Сумма зарезервирована, заявка передана на проверку.", "The payment system did not return a conclusive response. The amount remains reserved and the request was sent for review.");
    addTranslation("Платёжная система недоступна.", "The payment system is unavailable.");
    addTranslation("Реквизиты изменились. Рассчитайте вывод заново.", "Payment details changed. Calculate the withdrawal again.");
    addTranslation("Эта заявка уже была отправлена.", "This request has already been sent.");
    addTranslation("Баланс изменился. Обновите данные и повторите вывод.", "The balance changed. Refresh the data and try again.");
    addTranslation("Подтверждение устарело. Рассчитайте вывод ещё раз.", "The confirmation expired. Calculate the withdrawal again.");
    addTranslation("Курс USD временно недоступен.", "The USD exchange rate is temporarily unavailable.");
    addTranslation("Выберите платёжную систему.", "Choose a payment system.");
    addTranslation("Сначала укажите реквизиты этой платёжной системы.", "Add payment details for this payment system first.");
    addTranslation("Недостаточно средств на балансе.", "Insufficient balance.");
    addTranslation("Эта платёжная система временно недоступна.", "This payment system is temporarily unavailable.");
    addTranslation("Добавлен безопасный вывод средств из приложения: YooMoney, FaucetPay, Azvox и Volet.", "Secure in-app withdrawals were added for YooMoney, FaucetPay, Azvox and Volet.");

    addTranslation("Социальные сети", "Social networks");
    addTranslation("Привязка профилей", "Profile linking");
    addTranslation("TikTok подключается через официальную авторизацию. VK, Telegram и Instagram можно привязать прямо в приложении.", "TikTok uses official authorization. VK, Telegram and Instagram can be linked directly in the app.");
    addTranslation("Не подключен", "Not connected");
    addTranslation("Привязан", "Connected");
    addTranslation("Привязан: ", "Linked: ");
    addTranslation("Аккаунт: ", "Account: ");
    addTranslation("Привязать YouTube", "Link YouTube");
    addTranslation("Отвязать YouTube", "Unlink YouTube");
    addTranslation("Разрешить вход через YouTube", "Allow sign-in with YouTube");
    addTranslation("Привязать TikTok", "Link TikTok");
    addTranslation("Отвязать TikTok", "Unlink TikTok");
    addTranslation("Привязать VK", "Link VK");
    addTranslation("Отвязать VK", "Unlink VK");
    addTranslation("Разрешить вход через VK", "Allow sign-in with VK");
    addTranslation("Привязать Telegram", "Link Telegram");
    addTranslation("Отвязать Telegram", "Unlink Telegram");
    addTranslation("Привязать Instagram", "Link Instagram");
    addTranslation("Отвязать Instagram", "Unlink Instagram");
    addTranslation("Числовой ID профиля VK", "Numeric VK profile ID");
    addTranslation("Числовой Telegram ID", "Numeric Telegram ID");
    addTranslation("Имя профиля без @", "Username without @");
    addTranslation("Узнать ID можно через бота @userinfobot.", "You can find your ID using the @userinfobot bot.");
    addTranslation("Открыть настройки соцсетей на сайте", "Open social settings on the website");
    addTranslation("Отвязать профиль?", "Unlink profile?");
    addTranslation("Отвязать", "Unlink");
    addTranslation("Заполните данные профиля.", "Enter the profile details.");
    addTranslation("Привязываем профиль…", "Linking profile…");
    addTranslation("Отвязываем профиль…", "Unlinking profile…");
    addTranslation("Сохраняем настройку входа…", "Saving sign-in setting…");
    addTranslation("Загружаем социальные сети…", "Loading social networks…");
    addTranslation("Привязка социальных сетей отключена администратором.", "Social profile linking has been disabled by the administrator.");
    addTranslation("Ссылка авторизации недоступна. Проверьте настройки API на сайте.", "The authorization link is unavailable. Check the website API settings.");
    addTranslation("Социальные сети на сайте", "Social networks on the website");
    addTranslation("Сначала обновите список социальных сетей.", "Refresh the social network list first.");
    addTranslation("Авторизация завершена. Обновляем профили…", "Authorization completed. Refreshing profiles…");
    addTranslation("Ошибка SSL. Авторизация остановлена.", "SSL error. Authorization stopped.");
    addTranslation("Не удалось открыть внешнее приложение.", "Could not open the external application.");
  }

  /**
   * Stores one pair. HashMap.put replaces any earlier English text for the same Russian key, so
   * the last call for a key wins.
   */
  public static void addTranslation(String russian, String english)
  {
    translations.put(russian, english);
  }

  /**
   * Resolves "system" through getEffectiveLanguage so the device language picks the flag. Since
   * getEffectiveLanguage maps an unsupported device language to "en", the globe fallback in
   * getFlagResource is not reached on this path.
   */
  public static int getLanguageFlagRes(Context context)
  {
    String language = getSavedLanguage(context);
    if ("system".equals(language))
      language = getEffectiveLanguage(context);

    return getFlagResource(language);
  }
  /**
   * Returns the stored code unless it is "system". In that case it takes
   * Locale.getDefault().getLanguage() and keeps it only if it is supported. Example: a device set
   * to Italian reports "it", which is not in the list, so "en" is returned; a device set to German
   * gives "de". The result is always one of the seven supported codes, because getSavedLanguage
   * returns only "system" or a supported code.
   */
  public static String getEffectiveLanguage(Context context)
  {
    String saved = getSavedLanguage(context);
    // A saved code that is not "system" is already supported here, since getSavedLanguage resets
    // anything else.
    if (!"system".equals(saved))
      return saved;

    // The default locale is read on every call rather than cached.
    String deviceLanguage = Locale.getDefault().getLanguage();

    return isSupportedLanguage(deviceLanguage) ? deviceLanguage : "en";
  }
  /**
   * Maps a code to its flag drawable. Unknown codes, including "system", get the globe icon, so
   * callers that want a real flag for "system" must resolve it first, as getLanguageFlagRes does.
   */
  public static int getFlagResource(String language)
  {
    if ("ru".equals(language))
      return R.drawable.dalvefen_lang_ru;

    if ("en".equals(language))
      return R.drawable.dalvefen_lang_en;

    if ("uk".equals(language))
      return R.drawable.dalvefen_lang_uk;

    if ("pl".equals(language))
      return R.drawable.dalvefen_lang_pl;

    if ("es".equals(language))
      return R.drawable.dalvefen_lang_es;

    if ("de".equals(language))
      return R.drawable.dalvefen_lang_de;

    if ("fr".equals(language))
      return R.drawable.dalvefen_lang_fr;

    return R.drawable.ic_globe;
  }
  /**
   * Defines the seven supported codes. The same set is repeated in getFlagResource,
   * getLanguageName, getLocale, the language branches of translate and the dialog's array, so
   * adding a language means updating each of them.
   */
  public static boolean isSupportedLanguage(String language)
  {
    return "ru".equals(language)
      || "en".equals(language)
      || "uk".equals(language)
      || "pl".equals(language)
      || "es".equals(language)
      || "de".equals(language)
      || "fr".equals(language);
  }
  /**
   * Language names are written in their own language and are not passed through translate. Only
   * the fallback for "system" or an unknown code is translated, so in English it reads "System
   * default" from the map. The context is used only in that fallback.
   */
  public static String getLanguageName(Context context, String language)
  {
    if ("ru".equals(language))
      return "Русский";

    if ("en".equals(language))
      return "English";

    if ("uk".equals(language))
      return "Українська";

    if ("pl".equals(language))
      return "Polski";

    if ("es".equals(language))
      return "Español";

    if ("de".equals(language))
      return "Deutsch";

    if ("fr".equals(language))
      return "Français";

    return translate(context, "Системный");
  }
  /**
   * Adds a country to each supported code except English. "en", and any other value, falls through
   * to Locale.ENGLISH with no country. Example: "de" gives de_DE, while "en" gives plain English.
   */
  public static Locale getLocale(Context context)
  {
    String language = getEffectiveLanguage(context);

    if ("uk".equals(language))
      return new Locale("uk", "UA");

    if ("pl".equals(language))
      return new Locale("pl", "PL");

    if ("es".equals(language))
      return new Locale("es", "ES");

    if ("de".equals(language))
      return new Locale("de", "DE");

    if ("fr".equals(language))
      return new Locale("fr", "FR");

    if ("ru".equals(language))
      return new Locale("ru", "RU");

    return Locale.ENGLISH;
  }
  /**
   * Walks the view tree depth-first. It translates each view's content description and, for
   * TextView and its subclasses such as Button and EditText, the text and hint.
   */
  public static void translateView(Context context, View view)
  {

    if (view == null)
      return;

    // Returns before any view is touched when the language is Russian, which also skips the
    // recursion. translate would give back the same text for every string anyway.
    if ("ru".equals(getEffectiveLanguage(context)))
      return;

    // The content description is translated for every view type, not only TextView, so ImageView
    // and other non-text views get their accessibility labels translated too.
    CharSequence description = view.getContentDescription();
    if (!TextUtils.isEmpty(description)) {
      String translated = translate(context, description);
      // Writes back only when the result differs, so views whose text has no translation keep
      // their original CharSequence.
      if (!description.toString().equals(translated))
      {
        view.setContentDescription(translated);
      }
    }

    // EditText and Button extend TextView, so their text and hints are translated as well.
    if (view instanceof TextView) {
      TextView textView = (TextView)view;
      CharSequence text = textView.getText();
      if (!TextUtils.isEmpty(text)) {
        String translated = translate(context, text);
        if (!text.toString().equals(translated))
        {
          // setText receives a plain String, so spans or styling on the original text are dropped
          // for views that get translated.
          textView.setText(translated);
        }
      }

      // Hints are handled separately from text, so an empty EditText still gets its placeholder
      // translated.
      CharSequence hint = textView.getHint();
      if (!TextUtils.isEmpty(hint)) {
        String translated = translate(context, hint);
        if (!hint.toString().equals(translated))
        {
          textView.setHint(translated);
        }
      }
    }
    // Recurses into the children after the parent's own strings, so a container's description is
    // handled before anything inside it.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++)
        translateView(context, group.getChildAt(i));
    }
  }
  /**
   * Chooses one of the six given strings by code. There is no Russian argument, so "ru", "en" and
   * any other code all return en. Example: pickByLanguage("de", …) returns the de argument, and
   * pickByLanguage("ru", …) returns the en argument.
   */
  public static String pickByLanguage(String lang, String en, String uk, String pl, String es, String de, String fr)
  {
    return "uk".equals(lang) ? uk : "pl".equals(lang) ? pl : "es".equals(lang) ? es : "de".equals(lang) ? de : "fr".equals(lang) ? fr : en;
  }

  /**
   * Reads the stored choice from the "dalvefen_app" prefs. A stored value that is not "system" and
   * not a supported code is written back as "system", so later reads are consistent.
   */
  public static String getSavedLanguage(Context context) {
    // A missing key reads as "system", so a fresh install follows the device language.
    String language = context.getSharedPreferences("dalvefen_app", Context.MODE_PRIVATE).getString("app_language", "system");

    if ("system".equals(language) || isSupportedLanguage(language))
      return language;

    // apply writes asynchronously. The method returns "system" directly instead of reading the
    // value again, so the caller sees the corrected value even before the write finishes.
    context.getSharedPreferences("dalvefen_app", Context.MODE_PRIVATE).edit().putString("app_language", "system").apply();

    return "system";
  }
  /**
   * Offers eight choices: "system" followed by the seven supported codes in a fixed order. The
   * adapter and the click listener receive this same array, so a row position refers to the same
   * code in both.
   */
  public static void showLanguageDialog(Activity activity) {
    String[] languages = { "system", "ru", "en", "uk", "pl", "es", "de", "fr" };
    // The result is ignored. The call rewrites an unsupported stored value to "system" before the
    // dialog is built.
    getSavedLanguage(activity);

    LayoutInflater inflater = LayoutInflater.from(activity);
    LanguageAdapter adapter = new LanguageAdapter(languages, inflater, activity);

    // The title and the Cancel label go through translate, so they follow the current effective
    // language. A null listener on the negative button only closes the dialog.
    new AlertDialog.Builder(activity)
      .setTitle(translate(activity, "Выберите язык"))
      .setAdapter(adapter, new ChoiceClickListener(languages, activity, 0))
      .setNegativeButton(translate(activity, "Отмена"), null)
      .show();
  }
  /**
   * Resolves text in four steps: a TranslationTable row for uk, pl, es, de or fr; then the English
   * map; then the variable-part rules below; and finally the unchanged source. Null gives an empty
   * string, and Russian returns the source at once. English never uses the row, and the other five
   * languages fall back to English when their row is missing or null in their column. Example:
   * with "de" and no row for "Вход", the map gives "Sign in".
   */
  public static String translate(Context context, CharSequence text) {
    String source;
    if (text == null)
      return "";
    // text may be styled; toString drops the styling, so the lookups compare plain characters
    // only.
    source = text.toString();
    String lang = getEffectiveLanguage(context);

    if ("ru".equals(lang))
      return source;

    String match = null;
    // Each row is indexed by language: 0 uk, 1 pl, 2 es, 3 de, 4 fr. English has no column and is
    // always taken from translations.
    String[] row = (String[])TranslationTable.entries.get(source);

    if (row != null) {
      if ("uk".equals(lang))
        match = row[0];
      else if ("pl".equals(lang))
        match = row[1];
      else if ("es".equals(lang))
        match = row[2];
      else if ("de".equals(lang))
        match = row[3];
      else if ("fr".equals(lang))
        match = row[4];
    }

    // A row that holds null in this language's column falls through to the English map, so the
    // English text is shown.
    if (match != null)
      return match;

    // Reached for English and for any other language without a usable row, so a French user sees
    // the English text here rather than the Russian.
    match = (String)translations.get(source);

    if (match != null)
      return match;

    lang = getEffectiveLanguage(context);

    // Messages with a variable part: translate the known prefix or suffix and keep the rest.
    if (source.startsWith("PIN активен до ") && source.endsWith(". Его можно использовать для изменения реквизитов.")) {
      // Cuts off the 15-character prefix and the 50-character sentence ending, leaving only the
      // middle value. The two fixed parts share no characters at the joint, so any string matching
      // both has at least 65 characters and the indices stay valid. Example: "PIN активен до
      // 18:30. Его можно …" yields quoted "18:30".
      String quoted = source.substring(15, source.length() - 50);
      String translated = null;

      // English is the else branch, so it also covers any code not listed. The German version
      // places the quoted value inside the sentence, before "aktiv".
      if ("uk".equals(lang)) {
        translated = "PIN активний до " + quoted + ". Його можна використовувати для зміни реквізитів.";
      } else if ("pl".equals(lang)) {
        translated = "PIN jest aktywny do " + quoted + ". Można go użyć do zmiany danych płatniczych.";
      } else if ("es".equals(lang)) {
        translated = "El PIN está activo hasta " + quoted + ". Puede utilizarse para cambiar los datos de pago.";
      } else if ("de".equals(lang)) {
        translated = "Die PIN ist bis " + quoted + " aktiv. Sie kann zum Ändern der Zahlungsdaten verwendet werden.";
      } else if ("fr".equals(lang)) {
        translated = "Le code PIN est actif jusqu’au " + quoted + ". Il peut être utilisé pour modifier les informations de paiement.";
      } else {
        translated = "PIN is active until " + quoted + ". It can be used to change payment details.";
      }

      // Returns here so that the general "PIN активен до " prefix row below does not handle this
      // full sentence. That row still covers other strings with this prefix.
      return translated;
    }

    // Each row holds the Russian prefix followed by en, uk, pl, es, de and fr versions at indexes
    // 1 to 6. Rows are tried in order, the first matching prefix wins, and the text after the
    // prefix is copied unchanged. Example: "Обновлено в 14:05" in Polish becomes "Zaktualizowano o
    // 14:05". The translated versions of the installed-version row add a colon that the Russian
    // prefix lacks.
    String[][] exactPrefixes = {
      {"Обновлено в ", "Updated at ", "Оновлено о ", "Zaktualizowano o ", "Actualizado a las ", "Aktualisiert um ", "Mis à jour à "},
      {"Доступно: ", "Available: ", "Доступно: ", "Dostępne: ", "Disponible: ", "Verfügbar: ", "Disponible : "},
      {"Доступно обновление ", "Update available ", "Доступне оновлення ", "Dostępna aktualizacja ", "Actualización disponible ", "Update verfügbar ", "Mise à jour disponible "},
      {"Установлена актуальная версия ", "The current version is installed: ", "Встановлено актуальну версію: ", "Zainstalowano aktualną wersję: ", "La versión actual está instalada: ", "Die aktuelle Version ist installiert: ", "La version actuelle est installée : "},
      {"PIN активен до ", "PIN is active until ", "PIN активний до ", "PIN jest aktywny do ", "El PIN está activo hasta ", "PIN aktiv bis ", "PIN actif jusqu’au "},
      {"Проверяем и сохраняем ", "Checking and saving ", "Перевіряємо та зберігаємо ", "Sprawdzanie i zapisywanie ", "Comprobando y guardando ", "Prüfen und Speichern von ", "Vérification et enregistrement de "}
    };

    // Stays null when no rule matches, which makes translate return the source unchanged.
    String exact = null;

    // These four special cases are checked before the prefix table and the suffix rules, and only
    // the first one that matches is applied.
    if (source.startsWith("Серфинг · ")) {
      // 10 is the length of "Серфинг · ". Example: "Серфинг · 30 сек." keeps "30 сек." unchanged,
      // because the " сек." rule is not reached in this branch.
      String rest = source.substring(10);
      // English is the default. The pl and de branches keep the same word, so they set the same
      // value.
      String prefix = "Surfing · ";

      if ("uk".equals(lang)) {
        prefix = "Серфінг · ";
      } else if ("pl".equals(lang)) {
        prefix = "Surfing · ";
      } else if ("es".equals(lang)) {
        prefix = "Navegación · ";
      } else if ("de".equals(lang)) {
        prefix = "Surfing · ";
      } else if ("fr".equals(lang)) {
        prefix = "Surf · ";
      }

      exact = prefix + rest;
    } else if (source.endsWith(" успешно сохранён.")) {
      // 18 is the length of " успешно сохранён.". The leading part is kept as it is. Example:
      // "Кошелёк успешно сохранён." in English becomes "Кошелёк saved successfully.".
      String rest = source.substring(0, source.length() - 18);
      String suffix = " saved successfully.";

      if ("uk".equals(lang)) {
        suffix = " успішно збережено.";
      } else if ("pl".equals(lang)) {
        suffix = " zapisano pomyślnie.";
      } else if ("es".equals(lang)) {
        suffix = " guardado correctamente.";
      } else if ("de".equals(lang)) {
        suffix = " erfolgreich gespeichert.";
      } else if ("fr".equals(lang)) {
        suffix = " enregistré avec succès.";
      }

      exact = rest + suffix;
    } else if (source.endsWith(" уже привязан к аккаунту.")) {
      // 25 is the length of " уже привязан к аккаунту.". The leading part is kept untranslated and
      // only the ending is replaced.
      String rest = source.substring(0, source.length() - 25);
      String suffix = " is already linked to an account.";

      if ("uk".equals(lang)) {
        suffix = " уже прив’язано до акаунта.";
      } else if ("pl".equals(lang)) {
        suffix = " jest już połączone z kontem.";
      } else if ("es".equals(lang)) {
        suffix = " ya está vinculado a una cuenta.";
      } else if ("de".equals(lang)) {
        suffix = " ist bereits mit einem Konto verknüpft.";
      } else if ("fr".equals(lang)) {
        suffix = " est déjà associé à un compte.";
      }

      exact = rest + suffix;
    } else if (source.startsWith("Повторная отправка PIN будет доступна через ")) {
      // 44 is the length of the Russian lead-in up to and including its final space. Example:
      // "…через 59 сек." in English gives "PIN can be sent again in 59 сек.", because the " сек."
      // rule is not applied in this branch.
      String rest = source.substring(44);
      String prefix = "PIN can be sent again in ";

      if ("uk".equals(lang)) {
        prefix = "PIN можна буде надіслати повторно через ";
      } else if ("pl".equals(lang)) {
        prefix = "PIN będzie można wysłać ponownie za ";
      } else if ("es".equals(lang)) {
        prefix = "El PIN podrá enviarse de nuevo en ";
      } else if ("de".equals(lang)) {
        prefix = "Die PIN kann erneut gesendet werden in ";
      } else if ("fr".equals(lang)) {
        prefix = "Le code PIN pourra être renvoyé dans ";
      }

      exact = prefix + rest;
    } else {
      // The loop runs only when none of the four special cases matched. The break stops it at the
      // first row whose prefix fits.
      for (String[] item : exactPrefixes) {
        if (source.startsWith(item[0])) {
          // Cuts at the row's own prefix length, so any trailing value, such as a version after
          // "Доступно обновление ", is kept.
          String rest = source.substring(item[0].length());
          String prefix = item[1];

          if ("uk".equals(lang)) {
            prefix = item[2];
          } else if ("pl".equals(lang)) {
            prefix = item[3];
          } else if ("es".equals(lang)) {
            prefix = item[4];
          } else if ("de".equals(lang)) {
            prefix = item[5];
          } else if ("fr".equals(lang)) {
            prefix = item[6];
          }

          exact = prefix + rest;

          break;
        }
      }

      // Suffix rules are tried only when no prefix row matched, so a string like "Доступно: 5
      // сек." gets only its prefix translated.
      if (exact == null) {
        if (source.endsWith(" сек.")) {
          // Removes the 5-character " сек." ending. Example: "30 сек." becomes "30 Sek." in German
          // and "30 s" in Spanish.
          String rest = source.substring(0, source.length() - 5);
          String suffix = " sec.";

          if ("uk".equals(lang)) {
            suffix = " с.";
          } else if ("pl".equals(lang)) {
            suffix = " s";
          } else if ("es".equals(lang)) {
            suffix = " s";
          } else if ("de".equals(lang)) {
            suffix = " Sek.";
          } else if ("fr".equals(lang)) {
            suffix = " s";
          }

          exact = rest + suffix;
        } else if (source.endsWith(" · подтверждён")) {
          // 14 is the length of " · подтверждён". A string ending in " · не подтверждён" cannot
          // match this branch, because the text before "подтверждён" there is "не " rather than "·
          // ", so the two checks do not overlap.
          String rest = source.substring(0, source.length() - 14);
          String suffix = " · confirmed";

          if ("uk".equals(lang)) {
            suffix = " · підтверджено";
          } else if ("pl".equals(lang)) {
            suffix = " · potwierdzone";
          } else if ("es".equals(lang)) {
            suffix = " · confirmado";
          } else if ("de".equals(lang)) {
            suffix = " · bestätigt";
          } else if ("fr".equals(lang)) {
            suffix = " · confirmé";
          }

          exact = rest + suffix;
        } else if (source.endsWith(" · не подтверждён")) {
          // 17 is the length of " · не подтверждён". The leading part is kept and the translated
          // marker is appended.
          String rest = source.substring(0, source.length() - 17);
          String suffix = " · not confirmed";

          if ("uk".equals(lang)) {
            suffix = " · не підтверджено";
          } else if ("pl".equals(lang)) {
            suffix = " · niepotwierdzone";
          } else if ("es".equals(lang)) {
            suffix = " · no confirmado";
          } else if ("de".equals(lang)) {
            suffix = " · nicht bestätigt";
          } else if ("fr".equals(lang)) {
            suffix = " · non confirmé";
          }

          exact = rest + suffix;
        } else if (source.endsWith(". Для сохранения нужен действующий PIN из письма.")) {
          // 49 is the length of the sentence ending, which starts with the period. The kept part
          // therefore has no trailing period, and each translated suffix supplies one.
          String rest = source.substring(0, source.length() - 49);
          String suffix = ". A valid PIN from the email is required to save.";

          if ("uk".equals(lang)) {
            suffix = ". Для збереження потрібен чинний PIN із листа.";
          } else if ("pl".equals(lang)) {
            suffix = ". Do zapisania wymagany jest ważny PIN z wiadomości e-mail.";
          } else if ("es".equals(lang)) {
            suffix = ". Para guardar se necesita un PIN válido del correo electrónico.";
          } else if ("de".equals(lang)) {
            suffix = ". Zum Speichern ist eine gültige PIN aus der E-Mail erforderlich.";
          } else if ("fr".equals(lang)) {
            suffix = ". Un code PIN valide reçu par e-mail est requis pour enregistrer.";
          }

          exact = rest + suffix;
        }
      }
    }

    // When no rule matched, the Russian source is shown as it is, so a missing entry appears in
    // the UI as Russian text instead of causing an error.
    if (exact == null)
      return source;

    return exact;
  }
}
