-- Stand-in for the vendor's registration database "nased" (MySQL), which the program asks for the
-- registration data of declarations and for its licence check (customs.eclient.url). It holds
-- the registration data of the declarations in one table and answers through the procedures the
-- program calls. It holds no licence: getCountUsers refuses every user.
create database if not exists nased character set utf8mb4;
use nased;

-- A declaration and what customs registered for it: rq_fileguid is its file GUID (8-4-4-4-12),
-- rq_regno its registration number, rq_appno the number of the release, rq_docguid the document
-- GUID customs gave it; a correction (KDT) names the registration number of the declaration it
-- corrects in rq_prev_regno.
create table if not exists requests (
  rq_id bigint auto_increment primary key,
  rq_fileguid varchar(36),
  rq_ed_type varchar(50),
  rq_regno varchar(100),
  rq_appno varchar(100),
  rq_datereg datetime,
  rq_remark varchar(4000),
  rq_docguid varchar(100),
  rq_prev_regno varchar(100)
);

delimiter //

-- The registration of a declaration by its file GUID.
drop procedure if exists getRegAppNO //
create procedure getRegAppNO(in guid varchar(36))
begin
  select rq_regno, rq_appno, date_format(rq_datereg, '%Y-%m-%d') as rq_datereg
    from requests where rq_fileguid = guid order by rq_id;
end //

-- The corrections (KDT) registered for a declaration, by its registration number.
drop procedure if exists getRegKDTNum //
create procedure getRegKDTNum(in regno varchar(100))
begin
  select rq_regno, date_format(rq_datereg, '%Y-%m-%d') as rq_datereg, rq_remark
    from requests where rq_prev_regno = regno and rq_regno is not null order by rq_datereg, rq_id;
end //

-- The document GUID of a registered document, by its registration number.
drop procedure if exists getDocguid //
create procedure getDocguid(in regno varchar(100))
begin
  select rq_docguid from requests where rq_regno = regno and rq_docguid is not null order by rq_id;
end //

-- The licence check of a user (registration date, blocked): this database holds no licence, so
-- no user is found.
drop procedure if exists getCountUsers //
create procedure getCountUsers(in login varchar(100), in pass varchar(100))
begin
  select cast(null as char) as date_reg, '1' as blocked from dual where 1 = 0;
end //

delimiter ;
