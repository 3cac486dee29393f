create table app_log (
  id        number primary key,
  logged_at timestamp default systimestamp,
  message   varchar2(4000)
);
