create table country_codes (
  code varchar2(2) primary key,
  name varchar2(100) not null
);
insert into country_codes values ('FR', 'France');
insert into country_codes values ('JP', 'Japan');
insert into country_codes values ('US', 'United States');
commit;
